package jp.dorravel.lib.payment.v3.task;

/**
 * 購入状態確認 API の接続先をタスクに渡す（アプリの Activity が実装する）
 */
public interface PurchaseStatusCheckInterface {

	/**
	 * @return 購入状態確認 API の URL
	 */
	String getPurchaseStatusApiUrl();
}
