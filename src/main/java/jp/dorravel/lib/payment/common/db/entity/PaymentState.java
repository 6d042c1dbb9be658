/*
 * Builds the column values for one payment_state row from a PurchaseData snapshot and a result
 * code. The keys match the columns that PaymentLogDatabase creates, and PaymentStateModel inserts
 * them.
 */
package jp.dorravel.lib.payment.common.db.entity;

import android.content.ContentValues;

import jp.dorravel.lib.payment.v3.PurchaseData;

/**
 * 購入情報の状態ログ（payment_state テーブルの 1 行）
 */
public class PaymentState {
	/** 結果の記録なし */
	public static final int RESULT_NONE = 0;
	public static final int RESULT_SUCCESS = 1;
	public static final int RESULT_CANCEL = 2;
	public static final int RESULT_FAILURE = 3;

	private final ContentValues values = new ContentValues();

	public static PaymentState create(PurchaseData data) {
		return create(data, RESULT_NONE);
	}

	public static PaymentState create(PurchaseData data, int resultState) {
		PaymentState state = new PaymentState();
		state.values.put("product_id", data.getProductId());
		state.values.put("order_id", data.getOrderId());
		state.values.put("item_type", data.getItemType());
		state.values.put("purchase_state", data.getPurchaseState());
		state.values.put("result_state", resultState);
		state.values.put("json", data.getOriginalJson());
		// The timestamp is in milliseconds and is taken when the row is built, not when it is
		// saved.
		state.values.put("created_at", System.currentTimeMillis());
		return state;
	}

	public ContentValues toContentValues() {
		// Returns the internal ContentValues itself, so changes the caller makes reach the row
		// that is inserted.
		return values;
	}
}
