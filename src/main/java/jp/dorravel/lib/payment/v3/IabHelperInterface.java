package jp.dorravel.lib.payment.v3;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * 課金に関する処理を取り扱います。
 * アプリごとに付与する必要があるサービスについて、接続/バインド等の処理、課金リクエスト
 * の送信・結果の受取り処理などの各種実装項目を担います。
 */
public interface IabHelperInterface {

	/**
	 * サービスとのバインドを破棄します。
	 */
	void dispose();

	/**
	 * 決済処理画面を起動します。
	 * @param activity
	 * @param sku			商品ID
	 * @param itemType		商品カテゴリー
	 * @param purchaseRequestCode	onActivitResultに返ってくるときのリクエストコード
	 * @param listener		決済処理の完了リスナ
	 * @param extraData		決済完了時に返ってくるデータ
	 */
	void launchPurchaseFlow(Activity activity, String sku, String itemType, int purchaseRequestCode,
			IabListener.OnIabPurchaseFinishedListener listener, String extraData);
	
	/**
	 * 初期化を開始します
	 * 引数に渡されたリスナーの呼び出しタイミングは、正常にサービスに接続した状態またはエラー状態
	 * の両方とも、引数に渡されたリスナーに通知されることを保証しています。
	 *
	 * 非同期的に処理を実行し、ActivityがonCreate()よりも前を呼び出すのを避けるために、
	 * 成功したときにアプリを準備する。多くの場合、このときにアプリ準備のための残りの作業を実行できます。
	 *
	 * ActivityのonDestroyでdispose()で初期化されたBinderを解放, 破棄すること。
	 * @param listener セットアップ完了時に通知されるリスナ
	 */
	void startSetup(IabListener.OnIabSetupFinishedListener listener);



	/**
	 * 渡された商品を非同期的に消費し、終了時にリスナからの通知を受け取ります。
	 * @param purchase 消費したい商品の情報
	 * @param listener 消費完了時の通知先リスナ
	 */
	void consumeAsync(PurchaseData purchase, IabListener.OnConsumeFinishedListener listener);

	/**
	 * ユーザーアカウントのインベントリを取得します。
	 * このメソッドは非同期でインベントリを取得し、すべてが完了したときにリスナへの通知を介して続行されます。
	 * @param querySkuDetails trueの場合、SKUの詳細情報もインベントリに取得します。
	 * @param moreSkus 指定された場合、これらのSKUの詳細情報もインベントリに取得します。
	 * @param listener 同期の完了まで通知を受け取るリスナー
	 */
	void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, IabListener.QueryInventoryFinishedListener listener);

	/**
	 * onActivityResult(int, int, android.content.Intent)から受け取った情報を処理します。
	 * もしくはstartIntentSenderForResultから帰ってきたIntentのとき
	 * @param requestCode   リクエストコード
	 * @param resultCode 		IntentSenderのレスポンスコード
	 * @param data 					IntentSenderのデータ
	 * @return 購入フローの結果として処理した場合true
	 */
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);


}
