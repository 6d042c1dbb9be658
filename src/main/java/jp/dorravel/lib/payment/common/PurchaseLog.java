/*
 * Writes library log lines to the Android log under one tag, at debug, warning or error level.
 */
package jp.dorravel.lib.payment.common;

import android.util.Log;

/**
 * 課金ライブラリのログ出力
 * 引数がある場合のみ、テンプレートを String.format で整形する
 */
public final class PurchaseLog {
	private static final String TAG = "payment";

	private PurchaseLog() {
	}

	public static void debug(String template, Object... args) {
		Log.d(TAG, format(template, args));
	}

	public static void warn(String template, Object... args) {
		Log.w(TAG, format(template, args));
	}

	public static void error(String template, Object... args) {
		Log.e(TAG, format(template, args));
	}

	private static String format(String template, Object... args) {
		// Without arguments the template is logged as it is, so a message such as "100%" is not
		// parsed as a format string and cannot throw.
		if (args != null && args.length > 0) {
			return String.format(template, args);
		}
		return template;
	}
}
