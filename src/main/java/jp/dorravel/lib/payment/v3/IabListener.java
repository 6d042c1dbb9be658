/*
 * Groups the callbacks through which IabHelper reports setup, purchase, consumption and inventory
 * queries. The argument order differs: the purchase callback passes the result first, the
 * single-consume callback passes the purchase first.
 */
package jp.dorravel.lib.payment.v3;

import java.util.List;

/**
 * IabHelper の非同期処理の完了リスナ
 */
public interface IabListener {

	interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, PurchaseData purchase);
	}

	interface OnConsumeFinishedListener {
		void onConsumeFinished(PurchaseData purchase, IabResult result);
	}

	interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<IabResult> results);
	}

	interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}
}
