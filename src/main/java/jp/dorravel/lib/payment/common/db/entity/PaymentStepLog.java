/*
 * Builds the column values for one payment_step_log row: a message, a level and the creation time
 * in milliseconds, inserted by PaymentStepLogModel.
 */
package jp.dorravel.lib.payment.common.db.entity;

import android.content.ContentValues;

/**
 * タスクの処理ステップのログ（payment_step_log テーブルの 1 行）
 */
public class PaymentStepLog {
	private final ContentValues values = new ContentValues();

	public static PaymentStepLog create(String message, int level) {
		PaymentStepLog log = new PaymentStepLog();
		log.values.put("message", message);
		log.values.put("level", level);
		log.values.put("created_at", System.currentTimeMillis());
		return log;
	}

	public ContentValues toContentValues() {
		return values;
	}
}
