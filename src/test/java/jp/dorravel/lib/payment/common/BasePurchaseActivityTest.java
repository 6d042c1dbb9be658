/*
 * Runs the purchase activity end to end against the fake store and a local status server. A launch
 * bundle names the item type and SKU; the test waits for the buy screen, feeds back the store's
 * answer and reads the activity's result code or error.
 */
package jp.dorravel.lib.payment.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.android.vending.billing.StoreBillingService;

import java.util.Arrays;
import java.util.Collections;

import jp.dorravel.lib.payment.Host;
import jp.dorravel.lib.payment.example.PurchaseExample.ShopActivity;
import jp.dorravel.lib.payment.v3.PurchaseType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import statusapi.PurchaseStatusServer;

@RunWith(RobolectricTestRunner.class)
public class BasePurchaseActivityTest {
	private StoreBillingService store;
	private PurchaseStatusServer server;

	@Before
	public void setUp() throws Exception {
		store = Host.registerStore();
		store.addSku("inapp", "coin", "Coin", "¥100");
		store.addSku("subs", "monthly", "Monthly", "¥500");
		server = new PurchaseStatusServer(store.getPublicKey());
		// ShopActivity reads these static fields, so they must be set before any launch; each test
		// sets them again.
		ShopActivity.storeKey = store.getPublicKey();
		ShopActivity.statusApiUrl = server.getUrl();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private ShopActivity launch(Bundle bundle) {
		return Robolectric.buildActivity(ShopActivity.class, BasePurchaseActivity.createLaunchIntent(
				RuntimeEnvironment.getApplication(), ShopActivity.class, bundle)).setup().get();
	}

	private int buy(PurchaseType type, String sku) throws Exception {
		ShopActivity activity = launch(BasePurchaseActivity.createPurchaseBundle(type, sku));
		// The flow starts asynchronously. An intent sender request means the buy screen has been
		// requested.
		Host.idleUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
		// Back must not finish the activity while the purchase is under way.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		// The answer is delivered with request code 1, the code the activity's flow is expected to
		// listen for.
		activity.onActivityResult(1, Activity.RESULT_OK, store.completePurchase(sku));
		Host.idleUntil(activity::isFinishing);
		return shadowOf(activity).getResultCode();
	}

	private String error(ShopActivity activity) {
		assertTrue(activity.isFinishing());
		assertEquals(1, shadowOf(activity).getResultCode());
		// A failed launch ends with result code 1 and an error string under bundle/error.
		return shadowOf(activity).getResultIntent().getBundleExtra("bundle").getString("error");
	}

	@Test
	public void purchasesEndWithResultOk() throws Exception {
		assertEquals(Activity.RESULT_OK, buy(PurchaseType.inapp, "coin"));
		// The inapp purchase leaves nothing owned, so it was consumed, while the subscription
		// stays owned.
		assertEquals(Collections.emptyList(), store.getOwnedSkus());
		assertEquals(Activity.RESULT_OK, buy(PurchaseType.subs, "monthly"));
		assertEquals(Arrays.asList("monthly"), store.getOwnedSkus());
	}

	@Test
	public void launchWithoutBundleOrSkuEndsWithError() {
		assertNotNull(error(launch(null)));
		// A missing bundle and a bundle without a SKU must both end at once with an error.
		assertNotNull(error(launch(BasePurchaseActivity.createPurchaseBundle(PurchaseType.inapp, null))));
	}
}
