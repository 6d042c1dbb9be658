/*
 * Appends PaymentState rows to the payment_state table. Each instance opens its own helper on the
 * shared log file, which the first getWritableDatabase call opens or creates.
 */
package jp.dorravel.lib.payment.common.db.model;

import android.content.Context;

import jp.dorravel.lib.payment.common.db.entity.PaymentState;

/**
 * 購入情報の状態ログを保存する
 */
public class PaymentStateModel {
	static final String TABLE = "payment_state";

	private final PaymentLogDatabase database;

	public PaymentStateModel(Context context) {
		this.database = new PaymentLogDatabase(context);
	}

	public void save(PaymentState state) {
		database.getWritableDatabase().insert(TABLE, null, state.toContentValues());
	}
}
