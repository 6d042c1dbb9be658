/*
 * Opens the SQLite file payment_log.db at schema version 1. When the file is first created, it
 * makes both log tables, each with an autoincrement _id.
 */
package jp.dorravel.lib.payment.common.db.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 課金ログのデータベース（payment_state, payment_step_log）
 */
class PaymentLogDatabase extends SQLiteOpenHelper {
	static final String NAME = "payment_log.db";

	PaymentLogDatabase(Context context) {
		super(context, NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// These column names must stay equal to the ContentValues keys set in PaymentState and
		// PaymentStepLog, or inserts of those rows fail.
		db.execSQL("CREATE TABLE " + PaymentStateModel.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " product_id TEXT, order_id TEXT, item_type TEXT, purchase_state INTEGER,"
				+ " result_state INTEGER, json TEXT, created_at INTEGER)");
		db.execSQL("CREATE TABLE " + PaymentStepLogModel.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " message TEXT, level INTEGER, created_at INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
