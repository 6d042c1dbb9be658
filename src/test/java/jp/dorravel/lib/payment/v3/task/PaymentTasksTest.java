/*
 * Tests ConsumeTask and SubscriptionTask end to end against a StoreBillingService registered
 * through Host and a local PurchaseStatusServer that checks purchase signatures with the store's
 * public key. Each test seeds what the user owns with completePurchase, then drives a task through
 * run, which answers the buy screen if one opens. Assertions then read the finish outcome and
 * response code, the SKUs still owned, and the rows the task logs in its SQLite database.
 */
package jp.dorravel.lib.payment.v3.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.vending.billing.StoreBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.dorravel.lib.payment.Host;
import jp.dorravel.lib.payment.v3.PurchaseType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import statusapi.PurchaseStatusServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentTasksTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private StoreBillingService store;
	private PurchaseStatusServer server;

	@Before
	public void setUp() throws Exception {
		// Registered anew for each test, so ownership and the catalogue never carry over between
		// tests.
		store = Host.registerStore();
		store.addSku("inapp", "coin", "Coin", "¥100");
		store.addSku("inapp", "unconsumable.ticket", "Ticket", "¥300");
		store.addSku("subs", "monthly", "Monthly", "¥500");
		// The server is built from this store's key, so purchases the store signs verify and come
		// back as status 200.
		server = new PurchaseStatusServer(store.getPublicKey());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the task as an app does; at the buy screen the user buys, or cancels. */
	private Host.Finish run(PurchaseStatusApiTask task, PurchaseType type, String sku, boolean buy) throws Exception {
		Host.Finish finish = new Host.Finish();
		task.setPurchaseStatusCheckInterface(server::getUrl);
		task.setOnPurchaseFinishListener(finish);
		task.start(type, sku);
		// Idles until the task finishes or launches a buy screen; a finish with no screen means it
		// stopped before any buy.
		Host.idleUntil(() -> finish.how != null || shadowOf(activity).getLastIntentSenderRequest() != null);
		if (finish.how == null) {
			// A cancel is answered with RESPONSE_CODE 1; a buy records the SKU as owned and
			// returns the signed purchase data.
			Intent answer = buy ? store.completePurchase(sku) : new Intent().putExtra("RESPONSE_CODE", 1);
			// Request code 1 is the one these tests answer with; the result goes to the task's
			// helper as onActivityResult would pass it.
			task.getHelper().handleActivityResult(1, buy ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
			Host.idleUntil(() -> finish.how != null);
		}
		return finish;
	}

	private List<String> rows(String sql) {
		// Opens the task's log database directly by its path and returns the first column of every
		// row.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("payment_log.db").getPath(), null, 0);
		List<String> rows = new ArrayList<String>();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				rows.add(c.getString(0));
			}
		}
		return rows;
	}

	@Test
	public void consumeTaskChecksConsumesAndBuys() throws Exception {
		store.completePurchase("coin");
		store.completePurchase("unconsumable.ticket");

		// The coin owned beforehand and the one just bought are both gone afterwards, while the
		// ticket stays owned.
		assertEquals("success", run(new ConsumeTask(activity, store.getPublicKey()), PurchaseType.inapp, "coin", true).how);
		assertEquals(Arrays.asList("unconsumable.ticket"), store.getOwnedSkus());
	}

	@Test
	public void consumeTaskErrors() throws Exception {
		// The type "subs" given for an in-app SKU is expected to finish with response 700.
		Host.Finish invalid = run(new ConsumeTask(activity, store.getPublicKey()), PurchaseType.subs, "coin", true);
		assertEquals(700, invalid.result.getResponse());

		store.completePurchase("unconsumable.ticket");
		// The ticket is still owned, so the store refuses a new buy intent with 7.
		Host.Finish owned = run(new ConsumeTask(activity, store.getPublicKey()), PurchaseType.inapp, "unconsumable.ticket", true);
		assertEquals("error", owned.how);
		assertEquals(7, owned.result.getResponse());

		store.completePurchase("coin");
		server.stop();
		// A fresh key pair means the store's signatures fail verification here, so the server
		// answers 403 and the coin stays owned, listed after the ticket.
		server = new PurchaseStatusServer(new StoreBillingService(activity).getPublicKey());
		Host.Finish refused = run(new ConsumeTask(activity, store.getPublicKey()), PurchaseType.inapp, "coin", true);
		assertEquals("error", refused.how);
		assertEquals(403, refused.result.getResponse());
		assertEquals("http status 403", refused.result.getDisplayMessage(activity));
		assertEquals(Arrays.asList("unconsumable.ticket", "coin"), store.getOwnedSkus());

		server.stop();
		// With no server listening, the task is expected to report 408.
		assertEquals(408, run(new ConsumeTask(activity, store.getPublicKey()), PurchaseType.inapp, "coin", true).result.getResponse());
	}

	@Test
	public void stepsAndStatesAreLogged() throws Exception {
		store.completePurchase("coin");

		assertEquals("cancel", run(new ConsumeTask(activity, store.getPublicKey()), PurchaseType.inapp, "coin", false).how);
		List<String> steps = rows("SELECT message FROM payment_step_log ORDER BY _id");
		assertEquals("[start] inapp coin", steps.get(0));
		assertTrue(steps.toString(), steps.contains("[step1] check list end"));
		assertTrue(steps.get(steps.size() - 1), steps.get(steps.size() - 1).startsWith("[cancel] "));
		// The coin's state is logged twice, as 1 and then 0, in that order.
		assertEquals(Arrays.asList("coin:1", "coin:0"), rows("SELECT product_id || ':' || result_state FROM payment_state ORDER BY _id"));
	}

	@Test
	public void subscriptionTaskChecksAndBuys() throws Exception {
		assertEquals("success", run(new SubscriptionTask(activity, store.getPublicKey()), PurchaseType.subs, "monthly", true).how);
		assertEquals(Arrays.asList("monthly"), store.getOwnedSkus());
	}

	@Test
	public void subscriptionAlreadyOwnedIsCancelled() throws Exception {
		store.completePurchase("monthly");

		// The store refuses the buy intent with 7 because the SKU is already owned, and the task
		// ends with "cancel" rather than "error".
		Host.Finish finish = run(new SubscriptionTask(activity, store.getPublicKey()), PurchaseType.subs, "monthly", true);
		assertEquals("cancel", finish.how);
		assertEquals(7, finish.result.getResponse());
	}
}
