/*
 * Exercises IabHelper against the fake store: setup, inventory queries, purchase flows and
 * consumption, each with its error codes. Listener answers land in the shared fields result,
 * purchase and inventory. Each helper method clears result and then idles the main looper until a
 * new answer arrives.
 */
package jp.dorravel.lib.payment.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StoreBillingService;

import java.util.ArrayList;
import java.util.List;

import jp.dorravel.lib.payment.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private IabResult result;
	private PurchaseData purchase;
	private Inventory inventory;

	private IabHelper startHelper(String key) throws Exception {
		IabHelper helper = new IabHelper(activity, key);
		helper.startSetup(r -> result = r);
		Host.idleUntil(() -> result != null);
		assertEquals(0, result.getResponse());
		return helper;
	}

	private IabResult query(IabHelper helper, List<String> skus) throws Exception {
		result = null;
		helper.queryInventoryAsync(true, skus, (r, inv) -> {
			result = r;
			inventory = inv;
		});
		Host.idleUntil(() -> result != null);
		return result;
	}

	/** The store's answer, made once the buy screen is up. */
	private interface Answer {
		/**
		 * Made lazily, so the store completes the purchase only after the flow has requested the
		 * buy screen.
		 */
		Intent get() throws Exception;
	}

	private IabResult buy(IabHelper helper, String sku, String type, int resultCode, Answer answer) throws Exception {
		result = null;
		helper.launchPurchaseFlow(activity, sku, type, 7, (r, p) -> {
			result = r;
			purchase = p;
		}, "payload");
		// If the listener already ran before launchPurchaseFlow returned, the flow ended without a
		// buy screen and the answer is never requested. Otherwise the request must carry code 7
		// and handleActivityResult must claim it.
		if (result == null) {
			assertEquals(7, shadowOf(activity).getLastIntentSenderRequest().requestCode);
			assertTrue(helper.handleActivityResult(7, resultCode, answer.get()));
		}
		return result;
	}

	private IabResult consume(IabHelper helper, PurchaseData data) throws Exception {
		result = null;
		helper.consumeAsync(data, (p, r) -> {
			purchase = p;
			result = r;
		});
		Host.idleUntil(() -> result != null);
		return result;
	}

	@Test
	public void setupAndInventory() throws Exception {
		StoreBillingService store = Host.registerStore();
		List<String> skus = new ArrayList<String>();
		// Adds 25 SKUs with details; only coin.3 is bought, and it is bought before setup.
		for (int i = 0; i < 25; i++) {
			skus.add("coin." + i);
			store.addSku("inapp", "coin." + i, "Coin " + i, "¥" + i);
		}
		store.completePurchase("coin.3");
		IabHelper helper = startHelper(store.getPublicKey());

		assertTrue(query(helper, skus).isSuccess());
		// Only the completed purchase appears, while details come back for all 25 SKUs.
		assertEquals(1, inventory.getAllPurchases().size());
		assertEquals("coin.3", inventory.getAllPurchases().get(0).getProductId());
		assertEquals(25, inventory.getAllSkuDetails().size());
		helper.dispose();
	}

	@Test
	public void setupAndInventoryErrors() throws Exception {
		IabHelper unbound = new IabHelper(activity, "key");
		unbound.startSetup(r -> result = r);
		// With no store registered, setup answers 3 before startSetup returns, so no idling is
		// needed.
		assertEquals(3, result.getResponse());

		// Before any store answers subs with 0: a cached 0 would skip the store's subs check.
		StoreBillingService noSubs = Host.registerStore(new StoreBillingService(activity) {
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				return "subs".equals(type) ? 3 : super.isBillingSupported(apiVersion, packageName, type);
			}
		});
		List<IabResult> setups = new ArrayList<IabResult>();
		IabHelper helper = new IabHelper(activity, noSubs.getPublicKey());
		helper.startSetup(setups::add);
		Host.idleUntil(() -> !setups.isEmpty());
		// Setup reports exactly once and succeeds even though this store refuses subscriptions.
		assertEquals(1, setups.size());
		assertEquals(0, setups.get(0).getResponse());
		assertTrue(query(helper, null).isSuccess());
		// The answer is null here, so this passes only because the -1009 result reaches the
		// listener before buy would ask for it.
		assertEquals(-1009, buy(helper, "monthly", "subs", Activity.RESULT_OK, null).getResponse());
		helper.dispose();

		StoreBillingService store = Host.registerStore();
		store.addSku("inapp", "coin", "Coin", "¥100");
		store.completePurchase("coin");
		// Clears the earlier answer; otherwise startHelper would stop waiting at once on a stale
		// result.
		result = null;
		StoreBillingService otherStore = new StoreBillingService(activity);
		// The helper holds another store's key, so the purchase signed by the registered store
		// fails with -1003.
		assertEquals(-1003, query(startHelper(otherStore.getPublicKey()), null).getResponse());
		// The earlier successful query had set inventory, so null here shows that the failed query
		// passes no inventory.
		assertNull(inventory);
	}

	@Test
	public void purchase() throws Exception {
		StoreBillingService store = Host.registerStore();
		store.addSku("inapp", "coin", "Coin", "¥100");
		IabHelper helper = startHelper(store.getPublicKey());

		assertTrue(buy(helper, "coin", "inapp", Activity.RESULT_OK, () -> store.completePurchase("coin")).isSuccess());
		assertEquals("coin", purchase.getProductId());
		assertEquals("inapp", purchase.getItemType());
	}

	@Test
	public void purchaseErrors() throws Exception {
		StoreBillingService store = Host.registerStore();
		store.addSku("inapp", "coin", "Coin", "¥100");
		store.addSku("subs", "monthly", "Monthly", "¥500");
		IabHelper helper = startHelper(store.getPublicKey());

		Answer tampered = () -> {
			Intent answer = store.completePurchase("monthly");
			// Alters the JSON after the store signed it, so the signature no longer matches. This
			// also completes monthly at the store.
			return answer.putExtra("INAPP_PURCHASE_DATA", answer.getStringExtra("INAPP_PURCHASE_DATA").replace("monthly", "yearly"));
		};
		assertEquals(-1003, buy(helper, "coin", "inapp", Activity.RESULT_OK, tampered).getResponse());
		Answer cancel = () -> new Intent().putExtra("RESPONSE_CODE", 1);
		// A cancelled result with RESPONSE_CODE 1 maps to -1005.
		assertEquals(-1005, buy(helper, "coin", "inapp", Activity.RESULT_CANCELED, cancel).getResponse());
		assertEquals(-1002, buy(helper, "coin", "inapp", Activity.RESULT_OK, () -> null).getResponse());
		Answer noData = () -> new Intent().putExtra("RESPONSE_CODE", 0);
		assertEquals(-1008, buy(helper, "coin", "inapp", Activity.RESULT_OK, noData).getResponse());
		// The tampered answer above completed monthly at the store, so buying it again ends with
		// 7.
		assertEquals(7, buy(helper, "monthly", "subs", Activity.RESULT_OK, noData).getResponse());
	}

	@Test
	public void consume() throws Exception {
		StoreBillingService store = Host.registerStore();
		store.addSku("inapp", "coin", "Coin", "¥100");
		store.completePurchase("coin");
		IabHelper helper = startHelper(store.getPublicKey());
		query(helper, null);
		PurchaseData owned = inventory.getAllPurchases().get(0);

		assertTrue(consume(helper, owned).isSuccess());
		// The listener gets back the same PurchaseData instance it was given, and the store no
		// longer owns the SKU.
		assertSame(owned, purchase);
		assertTrue(store.getOwnedSkus().isEmpty());
	}

	@Test
	public void consumeErrors() throws Exception {
		StoreBillingService store = Host.registerStore();
		IabHelper helper = startHelper(store.getPublicKey());

		// JSON without a purchaseToken gives -1007. A subs item gives -1010 even with a token. An
		// inapp token the store does not know gives 8.
		assertEquals(-1007, consume(helper, new PurchaseData("inapp", "{\"productId\":\"coin\"}", "sig")).getResponse());
		assertEquals(-1010, consume(helper, new PurchaseData("subs", "{\"productId\":\"monthly\",\"purchaseToken\":\"t\"}", "sig")).getResponse());
		assertEquals(8, consume(helper, new PurchaseData("inapp", "{\"productId\":\"coin\",\"purchaseToken\":\"t\"}", "sig")).getResponse());
	}
}
