/*
 * Checked exception that carries an IabResult built from the same response code and message it
 * reports.
 */
package jp.dorravel.lib.payment.v3;

/**
 * 課金処理の失敗を IabResult とともに通知する例外
 */
public class IabException extends Exception {
	private final IabResult result;

	public IabException(int response, String message) {
		super(message);
		this.result = new IabResult(response, message);
	}

	public IabResult getResult() {
		return result;
	}
}
