package jp.dorravel.lib.payment.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StoreBillingService;

import jp.dorravel.lib.payment.Host;
import jp.dorravel.lib.payment.common.BasePurchaseActivity;
import jp.dorravel.lib.payment.v3.PurchaseType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import statusapi.PurchaseStatusServer;

/**
 * The README's example, run with: mvn -B -q test -Dtest=PurchaseExample
 * The host (Robolectric) registers the store's billing service; the app starts its status API
 * server, subclasses BasePurchaseActivity and launches it for an inapp SKU. The store answers
 * unpaid, and the user cancels at its buy screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseExample {

	/** The app's purchase screen. */
	public static class ShopActivity extends BasePurchaseActivity {
		public static String storeKey;
		public static String statusApiUrl;

		@Override
		protected String getTaskSku() {
			return storeKey;
		}

		@Override
		public String getPurchaseStatusApiUrl() {
			return statusApiUrl;
		}
	}

	@Test
	public void userCancelsAtTheStore() throws Exception {
		StoreBillingService store = Host.registerStore();
		store.addSku("inapp", "coin", "Coin", "¥100");
		PurchaseStatusServer server = new PurchaseStatusServer(store.getPublicKey());
		ShopActivity.storeKey = store.getPublicKey();
		ShopActivity.statusApiUrl = server.getUrl();

		Intent launch = BasePurchaseActivity.createLaunchIntent(RuntimeEnvironment.getApplication(), ShopActivity.class,
				BasePurchaseActivity.createPurchaseBundle(PurchaseType.inapp, "coin"));
		ShopActivity activity = Robolectric.buildActivity(ShopActivity.class, launch).setup().get();
		Host.idleUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
		activity.onActivityResult(1, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		Host.idleUntil(activity::isFinishing);

		System.out.println("result code: " + shadowOf(activity).getResultCode());
		System.out.println("error: " + shadowOf(activity).getResultIntent().getBundleExtra("bundle").getString("error"));
		server.stop();
	}
}
