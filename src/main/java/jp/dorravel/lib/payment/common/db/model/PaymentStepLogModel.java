/*
 * Appends PaymentStepLog rows to the payment_step_log table through its own helper on the shared
 * log file. The file is opened or created on the first save.
 */
package jp.dorravel.lib.payment.common.db.model;

import android.content.Context;

import jp.dorravel.lib.payment.common.db.entity.PaymentStepLog;

/**
 * タスクの処理ステップのログを保存する
 */
public class PaymentStepLogModel {
	static final String TABLE = "payment_step_log";

	private final PaymentLogDatabase database;

	public PaymentStepLogModel(Context context) {
		this.database = new PaymentLogDatabase(context);
	}

	public void save(PaymentStepLog log) {
		database.getWritableDatabase().insert(TABLE, null, log.toContentValues());
	}
}
