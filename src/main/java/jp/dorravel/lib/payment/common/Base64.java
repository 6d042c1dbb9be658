/*
 * Converts between bytes and Base64 text through the platform codec, encoding on one line without
 * breaks and turning any decode failure, null input included, into the checked
 * Base64DecoderException.
 */
package jp.dorravel.lib.payment.common;

/**
 * Base64 の変換（Android の android.util.Base64 に委譲する）
 */
public final class Base64 {
	private Base64() {
	}

	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		if (s == null) {
			throw new Base64DecoderException("null input");
		}
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// The platform codec reports malformed input as IllegalArgumentException; its message
			// is kept.
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
