/*
 * Tests SkuListTask's fetch of SKU details from StoreBillingService and its on-disk cache. fetch
 * starts the task with all 45 SKUs and idles until it finishes. The tests check that the details
 * come back, that the cache file holds no readable SKU names, that a new task reads details from
 * that cache, and that a failing answer leaves no details and no file.
 */
package jp.dorravel.lib.payment.v3.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.android.vending.billing.StoreBillingService;

import java.io.File;
import java.nio.file.Files;

import jp.dorravel.lib.payment.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkuListTaskTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The file the task's cache is expected at; both tests inspect it directly.
	 */
	private final File cache = new File(context.getCacheDir(), ".sku_list_task.dat");
	/**
	 * 45 SKUs exceed the store's 20 per getSkuDetails call, so a full fetch needs at least three
	 * queries (20, 20, 5).
	 */
	private final String[] skus = new String[45];
	private StoreBillingService store;

	@Before
	public void setUp() throws Exception {
		store = Host.registerStore();
		for (int i = 0; i < skus.length; i++) {
			skus[i] = "coin." + i;
			store.addSku("inapp", skus[i], "Coin " + i, "¥" + i * 100);
		}
	}

	private Host.Finish fetch(SkuListTask task) throws Exception {
		Host.Finish finish = new Host.Finish();
		task.setOnPurchaseFinishListener(finish);
		task.startWithSkus(skus);
		Host.idleUntil(() -> finish.how != null);
		return finish;
	}

	@Test
	public void fetchesAllSkusAndCachesThemEncrypted() throws Exception {
		SkuListTask task = new SkuListTask(context, store.getPublicKey());
		assertEquals("success", fetch(task).how);
		assertEquals("Coin 44", task.getSkuInfo("coin.44").getTitle());
		assertEquals("¥700", task.getSkuInfo("coin.7").getPrice());
		// The raw bytes must not contain "coin", which every SKU id and title includes.
		assertFalse(new String(Files.readAllBytes(cache.toPath()), "UTF-8").contains("coin"));

		// This task is never started, so its details can only come from the cache the first task
		// wrote.
		SkuListTask cached = new SkuListTask(context, store.getPublicKey());
		assertEquals("Coin 20", cached.getSkuInfo("coin.20").getTitle());
	}

	@Test
	public void failingStoreAnswerStoresNothing() throws Exception {
		store.completePurchase("coin.1");
		// The task gets a key from another service, so the owned purchase of coin.1 is signed with
		// a key it was not given.
		SkuListTask task = new SkuListTask(context, new StoreBillingService(context).getPublicKey());

		Host.Finish finish = fetch(task);
		assertEquals("error", finish.how);
		// The failed fetch is expected to report -1003, with no details kept in memory and no
		// cache file written.
		assertEquals(-1003, finish.result.getResponse());
		assertNull(task.getSkuInfo("coin.1"));
		assertFalse(cache.exists());
	}
}
