package jp.dorravel.lib.payment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;

import java.util.function.BooleanSupplier;

import jp.dorravel.lib.payment.v3.task.PaymentTask;
import jp.dorravel.lib.payment.v3.task.PaymentTaskResult;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The host's part in the tests: the store's service registered for the bind intent, a signed package, a main looper that runs. */
public final class Host {
	private Host() {
	}

	public static StoreBillingService registerStore() throws Exception {
		return registerStore(new StoreBillingService(RuntimeEnvironment.getApplication()));
	}

	public static StoreBillingService registerStore(StoreBillingService store) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		shadowOf(app).setComponentNameAndServiceForBindService(name, store);
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addServiceIfNotPresent(name);
		pm.addIntentFilterForService(name, new IntentFilter(StoreBillingService.BIND_ACTION));
		pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("30820122300d06092a")};
		return store;
	}

	/** Runs the main looper until done: worker threads post their answers to it. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** Records how a task finished: "success", "cancel" or "error", with its result. */
	public static class Finish implements PaymentTask.OnPurchaseFinishListener {
		public volatile String how;
		public PaymentTaskResult result;

		@Override
		public void onSuccess(PaymentTaskResult r) {
			how = "success";
			result = r;
		}

		@Override
		public void onCancel(PaymentTaskResult r) {
			how = "cancel";
			result = r;
		}

		@Override
		public void onError(PaymentTaskResult r) {
			how = "error";
			result = r;
		}
	}
}
