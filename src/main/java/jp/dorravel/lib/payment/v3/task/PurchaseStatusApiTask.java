/*
 * Posts a purchase's JSON to the app server URL supplied through PurchaseStatusCheckInterface. The
 * request runs on a new thread, and the HTTP status is posted back to the calling thread as a
 * PaymentTaskResult.
 */
package jp.dorravel.lib.payment.v3.task;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.PurchaseData;

/**
 * 購入状態確認 API（アプリのサーバー）に購入情報を問い合わせるタスク
 */
public abstract class PurchaseStatusApiTask extends PaymentTask {

	/**
	 * 購入済みリストを確認するタイミング
	 */
	public enum CheckPosition {
		before_payment, after_payment
	}

	/**
	 * 購入状態確認の結果の通知先
	 */
	public interface PurchaseStatusCallback {
		void onStatusChecked(PaymentTaskResult result, PurchaseData data,
				IabListener.OnConsumeFinishedListener consumeListener);
	}

	/**
	 * Stays null until setPurchaseStatusCheckInterface is called.
	 */
	private PurchaseStatusCheckInterface statusCheckInterface;

	public PurchaseStatusApiTask(final Context context, final String base64Key) {
		super(context, base64Key);
	}

	public PurchaseStatusApiTask setPurchaseStatusCheckInterface(final PurchaseStatusCheckInterface statusCheckInterface) {
		this.statusCheckInterface = statusCheckInterface;
		return this;
	}

	/**
	 * 購入情報（元の JSON と署名）を API に送信し、HTTP ステータスの結果を呼び出し元のスレッドで通知する
	 */
	public void checkPurchaseStatus(final PurchaseData data, final PurchaseStatusCallback callback,
			final IabListener.OnConsumeFinishedListener consumeListener) {
		this.logStep("[status_api] check start : %s", data.getProductId());
		// The interface must be set before this call. The URL is read once, here on the calling
		// thread.
		final String url = this.statusCheckInterface.getPurchaseStatusApiUrl();
		// The Handler binds to the calling thread, so that thread needs a Looper; the callback
		// later runs there, not on the worker.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int status = postPurchase(url, data);
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onStatusChecked(PaymentTaskResult.ofHttpStatus(status), data, consumeListener);
					}
				});
			}
		}).start();
	}

	/**
	 * @return HTTP ステータス。接続できない場合は 408
	 */
	protected int postPurchase(final String url, final PurchaseData data) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and reading each time out after 10 seconds. A timeout raises an
			// IOException and so ends as 408.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			final OutputStream out = connection.getOutputStream();
			out.write(data.toJson().getBytes("UTF-8"));
			out.close();
			// Returns the raw status. The tests expect ofHttpStatus to treat 200 as success and to
			// map an unlisted status such as 302 to response 600.
			return connection.getResponseCode();
		} catch (final IOException e) {
			PurchaseLog.error("[status_api] request failed: %s", e);
			// Every I/O failure is reported as 408, so callers see an HTTP-style code even when
			// there was no answer.
			return 408;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
