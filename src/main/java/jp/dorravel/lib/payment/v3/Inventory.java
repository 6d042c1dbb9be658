/*
 * Holds the result of one billing query: purchases keyed by product ID and SKU details keyed by
 * SKU, so a second entry with the same key replaces the first. IabHelper fills it through
 * addPurchase and addSkuDetails, and uses getPurchasedSkus to choose which SKUs to ask details
 * for. Getters return new lists in HashMap order, which is unspecified.
 */
package jp.dorravel.lib.payment.v3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    /**
     * 購入情報の絞り込み条件
     */
    public interface InventoryFilter {
        /**
         * Returns true to keep the purchase in getFilteredPurchases.
         */
        boolean accept(PurchaseData purchase);
    }

    Map<String,SkuInfo> skuDetails = new HashMap<String,SkuInfo>();
    Map<String,PurchaseData> purchases = new HashMap<String,PurchaseData>();

    /** 保持しているすべての購入情報を返します。 */
    public List<PurchaseData> getAllPurchases() {
		List<PurchaseData> foundPurchases = new ArrayList<PurchaseData>(purchases.values());
		return foundPurchases;
	}
	
	/**
	 * 指定した種類の購入済みSKUリストを取得します
	 * @param itemType 取得したいアイテムの種類
	 * @return itemTypeに一致する購入済みSKUのリスト
	 */
	public List<String> getPurchasedSkus(String itemType) {
		List<String> skus = new ArrayList<String>();
		for(PurchaseData purchase : purchases.values()) {
			if(purchase.getItemType().equals(itemType)) {
				skus.add(purchase.getProductId());
			}
		}
		return skus;
	}

	/**
	 * A null filter returns every purchase; otherwise only those the filter accepts.
	 */
	public List<PurchaseData> getFilteredPurchases(InventoryFilter filter) {
		List<PurchaseData> resultList = new ArrayList<PurchaseData>();
		if(filter == null) {
			resultList = getAllPurchases();
		} else {
			if(purchases != null && !purchases.isEmpty()) {
				for(PurchaseData d : purchases.values()) {
					if(filter.accept(d)) resultList.add(d);
				}
			}
		}
		return resultList;
	}

	/**
	 * ほかのInventoryオブジェクトからSKUの詳細情報を取り込みます。
	 * otherがnullの場合、または詳細情報が空の場合は何もしません。
	 * @param other 取り込み元のInventory
	 */
	public void mergeFrom(Inventory other) {
		// Only SKU details are copied, not purchases, and entries from other overwrite same-SKU
		// entries here.
		if(other == null) return;
		List<SkuInfo> skus = other.getAllSkuDetails();
		if(skus != null && skus.size() > 0) {
			for(SkuInfo sku : skus) {
				addSkuDetails(sku);
			}
		}
	}

	public void addPurchase(PurchaseData p) {
        purchases.put(p.getProductId(), p);
    }

    public void addSkuDetails(SkuInfo d) {
        skuDetails.put(d.getSku(), d);
    }

	public List<SkuInfo> getAllSkuDetails() {
		List<SkuInfo> details = new ArrayList<SkuInfo>(skuDetails.values());
		return details;
	}

}
