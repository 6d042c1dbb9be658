/*
 * Reads and writes a whole file as UTF-8 text. Failures are logged through PurchaseLog and
 * swallowed, so read answers null and write just returns.
 */
package jp.dorravel.lib.payment.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ファイルのテキスト読み書き（UTF-8）
 */
public final class IO {
	private IO() {
	}

	/**
	 * @return ファイルの内容。読めない場合は null
	 */
	public static String read(File file) {
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Collects every chunk before decoding, so a multibyte character split across two
			// 4096-byte reads is still decoded whole.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			PurchaseLog.error("[io] cannot read %s: %s", file, e);
			return null;
		}
	}

	public static void write(File file, String text) {
		// FileOutputStream truncates an existing file, so the text replaces the old contents.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			PurchaseLog.error("[io] cannot write %s: %s", file, e);
		}
	}
}
