/*
 * Fetches product details for a growing set of SKU names from the billing helper and keeps them
 * both in memory and in an encrypted cache file. The constructor calls initialize, which creates
 * the collections, registers a cancel handler that clears them and loads any earlier cache.
 * Starting the task merges getSku() into the stored names and queries details in batches of 20
 * through one listener that chains the next request. Each non-null SkuInfo returned is stored
 * under its SKU id, and the cache is rewritten before success is reported. A failed batch ends the
 * task with the billing error.
 */
package jp.dorravel.lib.payment.v3.task;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.dorravel.lib.payment.common.IO;
import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.v3.IabListener.QueryInventoryFinishedListener;
import jp.dorravel.lib.payment.v3.IabResult;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.Inventory.InventoryFilter;
import jp.dorravel.lib.payment.v3.PurchaseType;
import jp.dorravel.lib.payment.v3.Security;
import jp.dorravel.lib.payment.v3.SkuInfo;

public class SkuListTask extends PaymentTask {

    /**
     * Details keyed by SKU id. Filled from the cache file and from query results, and emptied only
     * when the task is canceled.
     */
    private Map<String, SkuInfo> skuInfos;
    /**
     * Every SKU name added so far. Because it is a HashSet, duplicates collapse and iteration
     * order, and so batch order, does not follow insertion order.
     */
    private Set<String> skuNames;

    public SkuListTask(Context context, String base64EncodePublicKey) {
        super(context, base64EncodePublicKey);
        // Runs during construction, so the cache is read before any subclass constructor body
        // runs.
        initialize();
    }

    /**
     * リストの特定の箇所を取得する
     *
     * @param source ソースリスト
     * @param start  取得開始インデックス
     * @param end    取得終了インデックス
     * @return パラメータで指定された範囲の List
     */
    private <T> List<T> sliceList(List<T> source, int start, int end) {
        if (source == null) {
            return null;
        } else {
            // Only end is clamped to the size, so callers keep start within range. For size 25,
            // start 20 and end 40, e becomes 25 and items 20 to 24 come back as a subList view
            // backed by source.
            int s = source.size();
            int e = end < s ? end : source.size();
            return source.subList(start, e);
        }
    }

    /**
     * 指定された SKU　リストの詳細情報を問い合わせる
     *
     * @param skus     SKU 番号リスト
     * @param listener 完了コールバック
     */
    private void requestSkuInfo(List<String> skus, QueryInventoryFinishedListener listener) {
        PurchaseLog.debug("[sku_list_task] step1UpdateSkuInfo");

        if (skus == null || skus.isEmpty()) {
            PurchaseLog.debug("[sku_list_task] request sku list is empty");
        } else {
            for (String sku : skus) {
                PurchaseLog.debug("[sku_list_task] request sku : %s", sku);
            }
        }

        // Passes the batch and listener on. The listener runs when this query finishes, and
        // queryInventory hands the same listener back here for each later batch.
        getHelper().queryInventoryAsync(true, skus, listener);
    }

    public void saveToFile(File file) {
        // Serializes the whole in-memory map, including entries loaded from an earlier cache, so
        // the file keeps growing as new SKUs are fetched.
        final Map<String, SkuInfo> map = getSkuInfos();
        final GsonBuilder builder = createGsonBuilder();
        final Gson gson = builder.create();
        final String json = gson.toJson(map);

        // loadFromFile must use the same key string and createGsonBuilder setup, or the cache
        // cannot be read back.
        String encoded = Security.encrypt(getContext(), "0123456789abcdef", json);
        IO.write(file, encoded);
    }

    @Override
    protected InventoryFilter createInventoryFilter() {
        // Returns null, so this task supplies no purchase filter.
        return null;
    }

    /**
     * 処理の変数を初期化する
     */
    protected void initialize() {
        // The collections are created first because the cancel handler and loadFromFile below both
        // write into them. The cached details then let getSkuInfo answer before any query
        // finishes.
        skuInfos = new HashMap<String, SkuInfo>();
        skuNames = new HashSet<String>();

        // 内部的なキャンセルズハンドラ追加
        addTaskHandler(new CancelableTaskHandler() {
            // Clearing both collections means a later start queries only getSku() and newly added
            // SKUs, and a later successful finish overwrites the cache with just those details.
            @Override
            public void onTaskCanceled(PaymentTask aTask, PaymentTaskResult aResult) {
                // メモリに保持しているデータを削除する
                skuInfos.clear();
                skuNames.clear();
            }
        });

        // キャッシュから現在のデータをロード
        loadFromFile(getCacheFile());
    }

    @Override
    protected void startPurchase() {
        PurchaseLog.debug("[sku_list_task] onStartStepAction");
        // Runs on the calling thread once setup succeeds. The list combines getSku() with every SKU added
        // earlier.
        final List<String> skus = mergeSkus(getSku());
        // queryInventory returns after sending the first batch. Later batches and the finish call
        // run from the helper's callback.
        queryInventory(skus);
    }

    /**
     * Sends the SKUs in batches of 20 and gathers the results into one Inventory. The listener
     * object is reused for every batch, so its next field carries progress across callbacks. A
     * failed batch skips merging and passes its own result and inventory straight to
     * onSkuInventoryResult, which ends the task with that error.
     */
    protected void queryInventory(List<String> skus) {
        // 結果をまとめる Inventory
        final Inventory inventory = new Inventory();

        // 20 件ずつ連続して問い合わせる
        QueryInventoryFinishedListener listener = new QueryInventoryFinishedListener() {
            List<String> next = skus;

            // For 45 SKUs, items 0 to 19 go first. The first callback keeps 25 in next and
            // requests 20 to 39, and the second keeps 5 and requests 40 to 44. The third finds 5
            // is not above 20, sets next to null and merges the last batch. With 20 or fewer SKUs
            // one request is made, and an empty list still sends one empty query.
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                // 正常に実行が完了した
                if (!result.isFailure()) {
                    // 引数を保持して次の実行を実施する
                    next = next.size() > 20 ? sliceList(next, 20, next.size()) : null;

                    // 次がある場合はさらに実行する
                    if (next != null) {
                        // 保持した結果とマージする
                        inventory.mergeFrom(inv);

                        // 次を実行する
                        requestSkuInfo(sliceList(next, 0, 20), this);
                        // Returning here keeps onSkuInventoryResult from running until the last
                        // batch is in.
                        return;
                    } else if (inv != null) {
                        // 次はないので最終結果とマージする
                        inventory.mergeFrom(inv);
                        // The parameter is replaced so that the merged inventory of all batches is
                        // handled, not just this last batch.
                        inv = inventory;
                    } else {
                        // A null last batch still hands over the batches merged so far.
                        inv = inventory;
                    }
                }
                // 結果をハンドリングする
                onSkuInventoryResult(result, inv);
            }
        };

        // 最初の 20 商品の Sku情報を問い合わせる
        requestSkuInfo(sliceList(skus, 0, 20), listener);
    }

    /**
     * ＳＫＵ情報の一括取得をハンドリングする
     */
    protected void onSkuInventoryResult(IabResult result, Inventory inv) {
        PurchaseLog.debug("[sku_list_task] onStep1UpdateSkuInfo");

        if (result.isFailure()) {
            PurchaseLog.debug("[sku_list_task] request failure. %s", result.getMessage());
            // The billing result becomes the task result with its code and message unchanged.
            finishWithError(PaymentTaskResult.ofIabResult(result));
        } else {
            PurchaseLog.debug("[sku_list_task]");

            if (inv != null) {
                // Each non-null detail replaces any cached entry with the same id. SKUs the query
                // did not return keep their cached details.
                List<SkuInfo> skus = inv.getAllSkuDetails();
                if (skus != null) {
                    for (SkuInfo sku : skus) {
                        if (sku != null) {
                            String id = sku.getSku();
                            putSkuInfo(id, sku);

                            PurchaseLog.debug("[sku_list_task] add map %s -> %s", id, sku.getTitle());
                        }
                    }
                }
            }
            // finishWithSuccess is overridden below to write the cache first.
            finishWithSuccess(PaymentTaskResult.success());
        }
    }

    /**
     * Adds the non-null arguments to skuNames and returns a new list copied from the whole set, so
     * SKUs from earlier starts are queried again. With a null array or no arguments, it returns
     * the names already held.
     */
    public List<String> mergeSkus(String... skus) {
        List<String> res = new ArrayList<String>();

        // 元の商品名リストをマージする
        if (skus != null && skus.length > 0) {
            for (String sku : skus) {
                if (sku != null) {
                    skuNames.add(sku);
                }
            }
        }

        if (skuNames != null) {
            for (String name : skuNames) {
                res.add(name);
            }
        }

        return res;
    }

    /**
     * ＳＫＵ番号の追加
     */
    protected SkuListTask addSkus(String... skus) {
        // 商品名リストを保持する
        if (skus != null && skus.length > 0) {
            // Only stores the names; nothing is queried until the task starts.
            for (String sku : skus) {
                skuNames.add(sku);
            }
        }
        return this;
    }

    /**
     * @return 商品詳細情報を取得する
     */
    public SkuInfo getSkuInfo(String name) {
        // Returns null for a SKU that is neither cached nor fetched yet.
        return skuInfos.get(name);
    }

    protected File getCacheFile() {
        // The file lives in the app cache directory, which the system may clear, so loadFromFile
        // treats a missing file as having nothing to load.
        return new File(getContext().getCacheDir(), ".sku_list_task.dat");
    }

    public void loadFromFile(File file) {
        // A missing file leaves the map unchanged. The TypeToken below supplies the generic
        // Map<String, SkuInfo> type, which erasure would otherwise hide from Gson.
        if (file.exists()) {
            String encoded = IO.read(file);
            String decoded = Security.decrypt(getContext(), "0123456789abcdef", encoded);
            final GsonBuilder builder = createGsonBuilder();
            final Gson gson = builder.create();
            final Map<String, SkuInfo> map;
            final Type type = new TypeToken<Map<String, SkuInfo>>() {
            }.getType();
            map = gson.fromJson(decoded, type);
            // Loaded entries are added on top of the current map rather than replacing it. A null
            // from Gson is ignored by putAllSkuInfo.
            putAllSkuInfo(map);
        }
    }

    /**
     * Shared by save and load, so an override changes both formats together.
     */
    protected GsonBuilder createGsonBuilder() {
        return new GsonBuilder();
    }

    protected Map<String, SkuInfo> getSkuInfos() {
        // Returns the live map, not a copy, so changes made through it reach the cache on the next
        // save.
        return skuInfos;
    }

    public SkuListTask putSkuInfo(String sku, SkuInfo info) {
        skuInfos.put(sku, info);
        return this;
    }

    public SkuListTask putAllSkuInfo(Map<String, SkuInfo> map) {
        // A null map is ignored, and for keys already present the incoming value overwrites the
        // old one.
        if (map != null) {
            final Set<Map.Entry<String, SkuInfo>> set = map.entrySet();
            if (set != null) {
                for (Map.Entry<String, SkuInfo> entry : set) {
                    skuInfos.put(entry.getKey(), entry.getValue());
                }
            }
        }

        return this;
    }

    /**
     * The cache is written before the parent is told, so it already holds the new details when
     * success is reported.
     */
    @Override
    protected void finishWithSuccess(PaymentTaskResult result) {
        // キャッシュに保存する
        saveToFile(getCacheFile());

        // 親を実行する
        super.finishWithSuccess(result);
    }

    @Override
    public PaymentTask setPurchase(PurchaseType type, String sku) {
        return super.setPurchase(type, sku);
    }

    /**
     * このタスクをＳＫＵ番号を初期化して開始する
     *
     * @param skus 商品のＳＫＵ番号。複数を指定可
     * @see #startAsync(String)
     */
    public void startWithSkus(String... skus) {
        // 追加のＳＫＵ番号をあらかじめ追加
        addSkus(skus);

        // ＳＫＵ番号なしでタスク開始
        startAsync(null);
    }

    /**
     * 動作に非同期で実施するルーチン
     *
     * @param payload ペイロード情報
     * @return 自分自身を返す
     */
    public PaymentTask startAsync(String payload) {
        // The payload is only logged. The task starts through start(), whose setup binds the
        // billing service and then runs startPurchase on the calling thread.
        PurchaseLog.debug("[sku_list_task] startWithAsync: %s", payload);

        // 課金サービスに接続してからタスクのステップを開始する
        start(getPurchaseType(), getSku());

        // 自分自身を返す
        return this;
    }
}
