/*
 * Wraps the in-app billing service (IInAppBillingService, API version 3) for one app. startSetup
 * binds the service, records whether in-app items and subscriptions are supported, and sets
 * setupDone, which most other calls check first. queryInventoryAsync and consumeAsync run their
 * remote calls on a new thread and post results back through a Handler made on the calling thread.
 * launchPurchaseFlow opens the buy screen and stores a PurchaseFlowInfo that handleActivityResult
 * later matches, verifies and reports. startAsyncOperation and endAsyncOperation allow one
 * operation at a time, and dispose unbinds the service and clears the shared state.
 */
package jp.dorravel.lib.payment.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import jp.dorravel.lib.payment.common.PurchaseLog;

import org.json.JSONException;

/**
 * 課金に関する処理を取り扱います。
 * アプリごとに付与する必要があるサービスについて、接続/バインド等の処理、課金リクエスト
 * の送信・結果の受取り処理などの各種実装項目を担います。
 */
public class IabHelper implements IabHelperInterface {

	/**
	 * Base64 key handed to Security.verify, which checks the signature on each purchase read in
	 * queryPurchases and handleActivityResult.
	 */
	private final String publicKey;

	/**
	 * 購入フロー中の情報を保持するクラス
	 */
	private class PurchaseFlowInfo {
		/**
		 * Compared with the requestCode given to handleActivityResult, so results from other
		 * activities are passed over with false.
		 */
		int requestCode;
		IabListener.OnIabPurchaseFinishedListener listener;
		/**
		 * Item type used to build the PurchaseData when the result of this flow comes back.
		 */
		String itemType;
		/**
		 * Same string sent to getBuyIntent as extra data; on cancel it is reused to build the
		 * PurchaseData given to the listener.
		 */
		String extraData;

		public PurchaseFlowInfo(int requestCode, String itemType, String extra,
                                IabListener.OnIabPurchaseFinishedListener listener) {
			this.requestCode = requestCode;
			this.listener = listener;
			this.itemType = itemType;
			this.extraData = extra;
		}
	}

	/**
	 * Source of the package name sent with every remote call, of the preferences that cache
	 * support checks, and of the package manager and binding.
	 */
	final Context context;

	// is setup done?
	boolean setupDone;

	// Are subscriptions supported?
	boolean subscriptionsSupported;

	// Are in-app purchases supported?
	boolean inAppSupported;

	// If async operation in progress, what's its token?
	private String asyncOperation;

	// Is the billing service bound?
	private boolean serviceBound;

	// Are we in the middle of an async operation?
	private boolean asyncInProgress;

	/**
	 * Set in onServiceConnected and set to null on disconnect or dispose; remote calls reach it
	 * through getBillingService.
	 */
	IInAppBillingService billingService;
	/**
	 * Set only once a buy intent was obtained; while it is null, handleActivityResult returns
	 * false.
	 */
	private PurchaseFlowInfo purchaseFlowInfo;
	/**
	 * Recreated by each startSetup; dispose uses a non-null value to decide whether there is
	 * anything to unbind.
	 */
	private ServiceConnection serviceConnection;

	/**
	 * IabHelperのコンストラクタ
	 *
	 * @param context コンテキスト
	 * @param base64PublicKey 認証のための公開鍵（Google Play デベロッパーコンソールから確認できるもの）
	 */
	public IabHelper(Context context, String base64PublicKey) {
		serviceBound = false;
		this.context = context;
		publicKey = base64PublicKey;
	}

	/**
	 * Resultオブジェクトから、実際のResponseCodeを取得します。
	 * @param intent onActivityResult()などで受け取るIntentオブジェクト
	 * @return 引数のIntentオブジェクトの持つレスポンスコード
	 */
	private int getResponseCodeFromIntent(Intent intent) {
        // Reads the code from the intent's extras bundle, with the same rules as
        // getResponseCodeFromBundle.
        return getResponseCodeFromBundle(intent.getExtras());
	}

	/**
	 * Accepts the code as Integer or Long, and a Long is narrowed to int (7L gives 7). A missing
	 * code counts as 0, success. Any other type is logged and thrown as RuntimeException.
	 */
	private int getResponseCodeFromBundle(Bundle data) {
        Object code = data.get("RESPONSE_CODE");
        if (code == null) {
            PurchaseLog.debug("Bundle with null reponse code, assuming ok (known issue)");
            return 0;
        } else if (code instanceof Integer) {
            return ((Integer) code).intValue();
        } else if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        } else {
            String msg = String.format("Unexpected type for bundle response code %s", code.getClass().getName());
            PurchaseLog.error(msg);
            throw new RuntimeException(msg);
        }
	}

	/**
	 * サポートされている操作であるかを取得します。
	 * 結果はプリファレンスに保存され、一度OKとなった操作は再度クエリを実行しません。
	 * @param billingService 課金サービス
	 * @param type 取得を試みる操作の種類
	 * @return OKの場合、このコンテキストユーザーは要求したアクションを実行する権限を持っていることを表します。
	 * @throws RemoteException
	 */
	private int checkBillingSupported(IInAppBillingService billingService, String type)
			throws RemoteException {
        // Each type has its own preference key, and any type other than "subs" shares the in-app
        // key.
        String key;
		if(type.equals("subs")) {
			key = "iab_support_subscription";
		} else {
			key = "iab_support_inapp";
		}
		int response;

		// A cached 0 skips the remote call. Any other cached value, or the default 1 when nothing
		// is stored, triggers a fresh isBillingSupported query that overwrites the cache. A
		// success is therefore remembered across runs, and a failure is asked again at the next
		// setup.
		if (getPreferences().getInt(key, 1) == 0) {
			response = 0;	
		} else {
			response = billingService.isBillingSupported(3, context.getPackageName(), type);
			getPreferences().edit().putInt(key, response).commit();
		}
		return response;
	}
	/**
	 * リストの指定範囲をコピーして返します。
	 * 範囲外のインデックスはリストの範囲に切り詰められます。
	 * @param list 元のリスト
	 * @param <T> 要素の型
	 * @return 指定範囲の要素を持つ新しいリスト
	 */
	public static <T> ArrayList<T> subList(ArrayList<T> list, int fromIndex, int toIndex) {
		// A null or empty input, or fromIndex above toIndex, gives a new empty list. Otherwise a
		// negative fromIndex becomes 0 and toIndex is capped at the size. For a 25-element list,
		// subList(list, 20, 40) copies elements 20 to 24, five items.
		if(list == null || list.isEmpty()) {
			list = new ArrayList<T>();
			return list;
		}

		if(fromIndex > toIndex) return new ArrayList<T>();
		if(fromIndex < 0) fromIndex = 0;
		if(toIndex > list.size()) toIndex = list.size();

		ArrayList<T> subList = new ArrayList<T>(toIndex - fromIndex);
		for(int x=fromIndex; x<toIndex; x++) {
			subList.add(list.get(x));
		}
		return subList;
	}
	/**
	 * Throws IllegalStateException naming the running operation if one is already in progress.
	 * Each successful start must be paired with endAsyncOperation, or every later start throws.
	 */
	private void startAsyncOperation(String name) {
		if (asyncInProgress) {
			throw new IllegalStateException(String.format("Illegal async state for operation %s", asyncOperation));
		}
		asyncOperation = name;
		asyncInProgress = true;
	}

	/**
	 * Synchronous; consumeItemsAsync calls it on its worker thread. Failures become IabException
	 * codes: -1010 for a non-"inapp" item, -1007 for a missing token, the service's own nonzero
	 * code, or -1001 for a RemoteException.
	 */
	private void consumeItem(PurchaseData purchase) throws IabException {
		ensureSetupDone();

		// 消費するのはインアプリ（消費型）で購入されたもののみに絞る
		if (!purchase.getItemType().equals("inapp")) {
			throw new IabException(-1010,
					"cannot consume item types without inapp.");
		}

		try {
			String token = purchase.getPurchaseToken();
			String sku = purchase.getProductId();

			// token is missing?
			if (token == null || token.equals("")) {
				PurchaseLog.error("cannot consume: " + sku);
				throw new IabException(-1007,
						"purchase info is missing token for sku");
			}

			// The service identifies the purchase by its token alone; 0 means it was consumed.
			int response = getBillingService().consumePurchase(3, context.getPackageName(), token);

			// consume fail?
			if (response != 0) {
				PurchaseLog.error("erorr consume: %d", response);
				throw new IabException(response, "Error consuming sku. invalid response: " + purchase.getOriginalJson());
			}
			
			PurchaseLog.debug("success consume: %s", sku);
		} catch(RemoteException e) {
            throw new IabException(-1001,
					"Remote exception while consuming. purchase info: " );
		}
	}

	/**
	 * The argument is ignored; the name and the flag are cleared whichever operation is ending.
	 */
	final void endAsyncOperation(String operation) {
		asyncOperation = "";
		asyncInProgress = false;
	}
	
	/**
	 * Default preferences of the context, where checkBillingSupported keeps its per-type cache.
	 */
	private SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * setupDone turns true only after onServiceConnected found in-app billing supported, and
	 * dispose turns it false again.
	 */
	private void ensureSetupDone() {
		if (!setupDone) {
			PurchaseLog.debug("Illegal state for operation");
			throw new IllegalStateException("Illegal state for operation");
		}
	}

	/**
	 * Asks for details of every SKU of the type already purchased in inv plus moreSkus, and stores
	 * each returned SkuInfo in inv. It returns 0 on success, the service's code on an error
	 * bundle, or -1002 for a bundle with neither a code nor details. A SKU both owned and in
	 * moreSkus is requested twice, but inv keeps one entry per SKU.
	 */
	protected int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException {
		int response = 0;

        PurchaseLog.debug("[iab_helper] querySkuDetails");

		ArrayList<String> skuList = new ArrayList<String>();
		skuList.addAll(inv.getPurchasedSkus(itemType));

		if(moreSkus != null) {
            PurchaseLog.debug("[iab_helper] add moreSkus");
			skuList.addAll(moreSkus);
		}

		// With nothing to ask for, it returns 0 without a remote call.
		if(skuList.isEmpty()) {
            PurchaseLog.debug("[iab_helper] querySkuDetails: nothing to do because there are no SKUs.");
			return response;
		}

		for(String sku : skuList) {
            PurchaseLog.debug("[iab_helper] querySkuDetails: request sku : %s", sku);
		}

		// SKUは20件ずつに分けて問い合わせる
		int partitionSize = 20;
		int fromIndex = 0;
		// With 45 SKUs the batches are [0,20), [20,40) and [40,45); toIndex is capped at the size
		// on the last pass.
		while(fromIndex < skuList.size()) {
			int toIndex = fromIndex + partitionSize;
			if(toIndex >= skuList.size()) {
				toIndex = skuList.size();
			}

			ArrayList<String> partialSkuList = subList(skuList, fromIndex, toIndex);
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", partialSkuList);

			Bundle skuDetails = getBillingService().getSkuDetails(3, context.getPackageName(), itemType, query);

			// A failing batch stops the loop; details already added to inv from earlier batches
			// stay there.
			if (!skuDetails.containsKey("DETAILS_LIST")) {
                response = getResponseCodeFromBundle(skuDetails);
				if (response != 0) {
                    PurchaseLog.debug("[iab_helper] getSkuDetails() failed: " + response);
					break;
				} else {
                    PurchaseLog.error("[iab_helper] getSkuDetails() returned a bundle with neither an error nor a detail list.");
					response = -1002;
					break;
				}
			}

			ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

			for (String thisResponse : responseList) {
				SkuInfo sInfo = new SkuInfo(itemType, thisResponse);
                PurchaseLog.debug("[iab_helper] Got sku details: " +  sInfo);
				inv.addSkuDetails(sInfo);
			}

			fromIndex += partitionSize;
		}

		if(response == 0) {
            PurchaseLog.debug("[iab_helper] getSkuDetails success");
		}

		return response;
	}

	/**
	 * Pages through getPurchases, feeding each continuation token into the next call until none is
	 * returned. Each owned item whose signature verifies is parsed and added to inv. A service
	 * error returns at once, and a bundle missing any of the three lists returns -1002. A failed
	 * signature only sets a flag, so every page is still read, verified items are kept, and -1003
	 * is returned at the end.
	 */
	protected int queryPurchases(Inventory inv, String itemType) throws RemoteException {
        int response;
		String continueToken = null;
		boolean verificationFailed = false;

        PurchaseLog.debug("[iab_helper][query_purchases] start");
		do {
			Bundle ownedItems = getBillingService().getPurchases(3, context.getPackageName(), itemType, continueToken);
			response = getResponseCodeFromBundle(ownedItems);
			if(response != 0) {
                PurchaseLog.debug("[iab_helper][query_purchaes] getPurchases() failed: " + response);
				return response;
			}

            if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") ||
                    !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") ||
                    !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                PurchaseLog.error( "Bundle returned from getPurchases() doesn't contain required fields.");
                return -1002;
            }
			ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

			PurchaseLog.debug("[query purchases] owned skues : %d", ownedSkus.size());
			for(String sku : ownedSkus) {
				PurchaseLog.debug("sku " + sku);
			}

			PurchaseLog.debug("[query purchases] purchase data list %d", purchaseDataList.size());
			// The three lists are parallel: index i in each refers to the same purchase, and the
			// loop runs over the purchase data list.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				String sku = ownedSkus.get(i);

				PurchaseLog.debug("[query_purchases] -----------------------------------");
				PurchaseLog.debug("[query_purchases] purchaseData: %s", purchaseData);
				PurchaseLog.debug("[query_purchases] signature:    %s", signature);
				PurchaseLog.debug("[query_purchases] sku:          %s", sku);
				PurchaseLog.debug("[query_purchases] -----------------------------------");

				// verification
				if (Security.verify(publicKey, purchaseData, signature)) {
					PurchaseLog.debug("Sku is owned: " + sku);
					PurchaseData purchase = null;
					try {
						purchase = new PurchaseData(itemType, purchaseData, signature);
					} catch (JSONException e) {
						e.printStackTrace();
						PurchaseLog.error("[iab_helper] json parse exception");
						// A JSON parse failure drops just this item and does not count as a
						// verification failure.
						continue;
					}

					// An empty token is only logged; the purchase is still recorded, though
					// consumeItem later rejects it with -1007.
					if (TextUtils.isEmpty(purchase.getPurchaseToken())) {
						PurchaseLog.warn("BUG: empty/null token!");
						PurchaseLog.debug("Purchase data: " + purchaseData);
					}

					// Record ownership and token
					inv.addPurchase(purchase);
				} else {
					PurchaseLog.warn("Purchase signature verification **FAILED**. Not adding item.");
					PurchaseLog.debug("   Purchase data: " + purchaseData);
					PurchaseLog.debug("   Signature: " + signature);
					verificationFailed = true;
				}
			}

			// A null or empty token ends the paging loop.
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            PurchaseLog.debug("continuationToken: " + continueToken);
		} while (!TextUtils.isEmpty(continueToken));

		if(verificationFailed) response = -1003;
		return response;
	}

	/**
	 * Synchronous. It fills a new Inventory with in-app purchases, then in-app details if asked,
	 * then, when subscriptions are supported, the same for "subs". Purchases of a type must be
	 * loaded before its details, because querySkuDetails reads purchased SKUs from inv. Any
	 * nonzero code throws IabException with that code, and a RemoteException becomes -1001.
	 * moreSkus is sent with both detail queries.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus, List<String> moreItemSkus) throws IabException {
        PurchaseLog.debug("[iab_helper] queryInventory");

		ensureSetupDone();

		try {
			Inventory inv = new Inventory();
            PurchaseLog.debug("[iab_helper] queryInventory -> queryPurchases (inapp)");
			int r = queryPurchases(inv, "inapp");
			if (r != 0) {
				throw new IabException(r, "Error refreshing inventory.");
			}

			if (querySkuDetails) {
                PurchaseLog.debug("[iab_helper] queryInventory -> querySkuDetails (inapp)");
				r = querySkuDetails("inapp", inv, moreSkus);
				if (r != 0) {
					throw new IabException(r, "Error refreshing inventory.");
				}
			}

			if (subscriptionsSupported) {
                PurchaseLog.debug("[iab_helper] queryInventory -> queryPurchases (subs)");
				r = queryPurchases(inv, "subs");
				if (r != 0) {
					throw new IabException(r, "Error refreshing inventory.");
				}

				if (querySkuDetails) {
                    PurchaseLog.debug("[iab_helper] queryInventory -> querySkuDetails (subs)");
					r = querySkuDetails("subs", inv, moreSkus);
					if (r != 0) {
						throw new IabException(r, "Error refreshing inventory.");
					}
				}
			}

			return inv;
		} catch (RemoteException e) {
			throw new IabException(-1001, "Remote exception while refreshing inventory.");
		}
	}

	/**
	 * サービスとのバインドを破棄します。
	 */
	@Override
	public void dispose() {
        // Unbinds only if a connection exists and bindService had reported success; the service,
        // connection and purchase flow are cleared together.
        PurchaseLog.debug("dispose");
		setupDone = false;
		if (serviceConnection != null) {
            if (context != null && serviceBound) {
				context.unbindService(serviceConnection);
			}
			serviceConnection = null;
			billingService = null;
			purchaseFlowInfo = null;
		}
	}

	/**
	 * 決済処理画面を起動します。
	 * @param activity
	 * @param sku			商品ID
	 * @param itemType		商品カテゴリー
	 * @param purchaseRequestCode	onActivitResultに返ってくるときのリクエストコード
	 * @param listener		決済処理の完了リスナ
	 * @param extraData		決済完了時に返ってくるデータ
	 */
	@Override
	public void launchPurchaseFlow(Activity activity, String sku, String itemType,
			int purchaseRequestCode, IabListener.OnIabPurchaseFinishedListener listener, String extraData) {
        // Takes the "purchase" slot. If subscriptions are unsupported (-1009) or the buy intent is
        // rejected, it frees the slot and calls the listener at once, on the calling thread. On
        // success the slot stays held until handleActivityResult ends it. SendIntentException and
        // RemoteException reach the listener as -1004 and -1001.
        PurchaseLog.debug("[iab_helper] launchPurchaseFlow");
		ensureSetupDone();
		startAsyncOperation("purchase");

		//サブスクリプションが利用できない場合、エラーを通知
		if(itemType.equals("subs") && !subscriptionsSupported) {
            IabResult r = new IabResult(-1009, "Subscriptions are not available.");

			//非同期処理終了と購入完了イベントリスナを呼ぶ
			endAsyncOperation("purchase");
			if (listener != null) listener.onIabPurchaseFinished(r, null);
			return;
		}

		try {
			Bundle buyIntentBundle = getBillingService().getBuyIntent(3, context.getPackageName(), sku, itemType, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);

			// 決済画面が起動できない場合、エラーを通知
			if (response != 0) {
				PurchaseLog.debug("buy item rejected. [%d]", response);
				IabResult r = new IabResult(response, "Unable to buy item");

				//非同期処理終了と購入完了イベントリスナを呼ぶ
				endAsyncOperation("purchase");
				if (listener != null) listener.onIabPurchaseFinished(r, null);
				return;
			}

			//購入画面表示時に必要な情報をバインドする。
			PendingIntent purchaseIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
			// Must be stored before the buy screen starts, because handleActivityResult finds the
			// flow through it.
			purchaseFlowInfo = new PurchaseFlowInfo(purchaseRequestCode, itemType, extraData, listener);

			//購入画面を起動する
			activity.startIntentSenderForResult(purchaseIntent.getIntentSender(), purchaseRequestCode, new Intent(),
					0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();

			//決済エラー発生時、決済完了イベントリスナを呼ぶ
			IabResult r = new IabResult(-1004, "Failed to send intent.");
			if (listener != null) listener.onIabPurchaseFinished(r, null);
		} catch (RemoteException e) {
			e.printStackTrace();

			//リモート関連のエラー発生時、決済完了イベントリスナを呼ぶ
			IabResult r = new IabResult(-1001, "Remote exception while starting purchase flow");
			if (listener != null) listener.onIabPurchaseFinished(r, null);
		}
	}

	/**
	 * The Handler is created on the calling thread, which therefore needs a Looper; both callbacks
	 * run there. The worker consumes each purchase in order and collects one IabResult per item: 0
	 * on success, otherwise the exception's result. The single-item listener gets the first
	 * purchase with its result, and the multi listener gets the whole list.
	 */
	protected void consumeItemsAsync(final List<PurchaseData> purchases, final IabListener.OnConsumeFinishedListener consumeListener,
			final IabListener.OnConsumeMultiFinishedListener multiConsumeListener) {
		final Handler handler = new Handler();

		startAsyncOperation("consume");
		new Thread(new Runnable() {
			@Override public void run() {
				List<IabResult> results = new ArrayList<IabResult>();
				for(PurchaseData purchase : purchases) {
					try {
						consumeItem(purchase);
						results.add(new IabResult(0, "Consume action success"));
					} catch (IabException e) {
						results.add(e.getResult());
					}
                }

				// The slot is freed on the worker before the callbacks are posted, so a listener
				// can start another operation.
				endAsyncOperation("consume");

				if(consumeListener != null) {
					handler.post(new Runnable() {
						@Override public void run() {
                            consumeListener.onConsumeFinished(purchases.get(0), results.get(0));
						}
					});
				}

				if(multiConsumeListener != null) {
                    handler.post(new Runnable() {
						@Override public void run() {
                            multiConsumeListener.onConsumeMultiFinished(results);
						}
					});
				}
            }
		}).start();
	}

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
	@Override
	public void startSetup(final IabListener.OnIabSetupFinishedListener listener) {

		//初期化完了時のリスナ
        serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
                PurchaseLog.debug("onServiceConnected");
				// The service interface is taken from the binder; the support checks and setup
				// below all happen inside this callback.
				billingService = IInAppBillingService.Stub.asInterface(service);

				try {

					//インアプリ課金が利用できるかどうかを確認します。
                    int response = checkBillingSupported(billingService, "inapp");

					//インアプリ課金が利用できる場合に限り、サブスクリプションの利用状況も確認
					inAppSupported = (response == 0);

					// Without in-app support the listener gets that code and setupDone stays
					// false. Subscription support below only sets its flag, and setup still
					// succeeds without it.
					if (response != 0) {
						if (listener != null) listener.onIabSetupFinished(new IabResult(response,
								"RemoteException while setting up in-app billing."));

						PurchaseLog.debug("setup error: %d", response);
						return;
					}

					//利用できるかどうかを確認します。
					response =  checkBillingSupported(billingService, "subs");
					subscriptionsSupported = (response == 0);


					//ここまで進めば、セットアップ完了とみなす。
					setupDone = true;
				}
				//エラーが発生したとき
				catch (RemoteException e) {
					// Reported as -1001 with setupDone left unchanged; the success callback after
					// the try block runs only when no exception occurred.
					if (listener != null) listener.onIabSetupFinished(new IabResult(-1001,
							"RemoteException while setting up in-app billing."));
					e.printStackTrace();
					return;
				}

				if (listener != null) listener.onIabSetupFinished(new IabResult(0,
						"Success setting up in-app billing."));

			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the service reference is cleared; setupDone and the support flags keep
				// their values.
				billingService = null;
			}
		};

        PurchaseLog.debug("mSetupDone = " + setupDone);
        // Null unless exactly one service answers the bind action. If that happens, or the
        // explicit intent does not resolve, the listener gets code 3 directly and nothing is
        // bound.
        Intent billingServiceIntent = getBillingServiceIntent();

		//課金サービスがこの端末で提供されている場合
        if(billingServiceIntent != null && !context.getPackageManager().queryIntentServices(billingServiceIntent, 0).isEmpty()) {
            PurchaseLog.debug("query intent service is null");
			// Holds bindService's return value, which dispose checks before unbinding.
			serviceBound = context.bindService(billingServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
            PurchaseLog.debug("query intent service is NOT null");
			if (listener != null) {
				listener.onIabSetupFinished(new IabResult(3,
						"BillingService is unavailable on device."));
			}
		}
	}

	/**
	 * 渡された商品を非同期的に消費し、終了時にリスナからの通知を受け取ります。
	 * @param purchase 消費したい商品の情報
	 * @param listener 消費完了時の通知先リスナ
	 */
	@Override
	public void consumeAsync(PurchaseData purchase, IabListener.OnConsumeFinishedListener listener) {
		// The single purchase is wrapped in a list, so consumeItemsAsync's first-element callback
		// reports exactly this item.
		ensureSetupDone();
		List<PurchaseData> purchases = new ArrayList<PurchaseData>();
		purchases.add(purchase);
		consumeItemsAsync(purchases, listener, null);
	}
	
	/**
	 * ユーザーアカウントのインベントリを取得します。
	 * このメソッドは非同期でインベントリを取得し、すべてが完了したときにリスナへの通知を介して続行されます。
	 * @param querySkuDetails trueの場合、SKUの詳細情報もインベントリに取得します。
	 * @param moreSkus 指定された場合、これらのSKUの詳細情報もインベントリに取得します。
	 * @param listener 同期の完了まで通知を受け取るリスナー
	 */
	@Override
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final IabListener.QueryInventoryFinishedListener listener) {
		//非同期通信時に必要
		final Handler handler = new Handler();

		//非同期処理開始を通知。同期処理が裏で走る
		ensureSetupDone();
		// ensureSetupDone runs before the thread starts, so a helper that is not set up throws to
		// the caller instead of the listener.
		startAsyncOperation("query_inventory");
		new Thread(new Runnable() { public void run() {
			// Starts as success and is replaced only when queryInventory throws; the inventory
			// then stays null.
			IabResult result = new IabResult(0, "Inventory refresh successful");

			Inventory inv = null;
			try {
				inv = queryInventory(querySkuDetails, moreSkus, null);
			} catch (IabException ex) {
                result = ex.getResult();
			}

			endAsyncOperation("query_inventory");
			// Copied into final locals so the posted Runnable can capture them.
			final Inventory downloadedInventory = inv;
			final IabResult queryResult = result;
			handler.post(new Runnable() { public void run() {
				if(listener != null) {
					listener.onQueryInventoryFinished(queryResult, downloadedInventory);
				}
			}});
		}}).start();
	}
	
	/**
	 * onActivityResult(int, int, android.content.Intent)から受け取った情報を処理します。
	 * もしくはstartIntentSenderForResultから帰ってきたIntentのとき
	 * @param requestCode   リクエストコード
	 * @param resultCode 		IntentSenderのレスポンスコード
	 * @param data 					IntentSenderのデータ
	 * @return 購入フローの結果として処理した場合true
	 */
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        PurchaseLog.debug("--------------%s-------------", "handleActivityResult");

        //レスポンス処理
		if (purchaseFlowInfo == null || purchaseFlowInfo.listener == null) return false;
		if (requestCode != purchaseFlowInfo.requestCode) return false;
		ensureSetupDone();
		endAsyncOperation("purchase");
		if (data == null) {
            PurchaseLog.error("null data in iab result");
			IabResult r = new IabResult(-1002, "null data in iab result");
			purchaseFlowInfo.listener.onIabPurchaseFinished(r, null);
			return true;
		}

		//Googleから送られてきたデータを個別に取得
        int responseCode = getResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        PurchaseLog.debug("unsigned:%s", purchaseData);

		//クライアント側で正しいかどうかをチェックする
		if (resultCode == Activity.RESULT_OK && responseCode == 0) {

			//データが正しくなければ、エラーを通知する
			if (purchaseData != null && dataSignature != null) {
                PurchaseData purchase = null;
				try {
					purchase = new PurchaseData(purchaseFlowInfo.itemType, purchaseData, dataSignature);
				} catch (JSONException e) {
					e.printStackTrace();
                    PurchaseLog.error("[iab_helper] cannot parse json " + purchaseData);
					IabResult res = new IabResult(-1003, "verification failed");
					purchaseFlowInfo.listener.onIabPurchaseFinished(res, null);
					return true;
				}

				//署名が正しいかどうかをチェックする
				String sku = purchase.getProductId();
				if (!Security.verify(publicKey, purchaseData, dataSignature)) {
                    PurchaseLog.debug("[iab_helper] verification failed", new Object[0]);
					IabResult result = new IabResult(-1003, "verification failed");
					purchaseFlowInfo.listener.onIabPurchaseFinished(result, purchase);
                } else {
                    PurchaseLog.debug("successfully verificated", new Object[0]);
                    if (purchaseFlowInfo.listener != null) {
						IabResult result = new IabResult(0, "Success purchase");
						purchaseFlowInfo.listener.onIabPurchaseFinished(result, purchase);
					}
				}
				return true;
			} else {
				IabResult result = new IabResult(-1008,
						"iab returned null purchaseData or datasignature.");
				purchaseFlowInfo.listener.onIabPurchaseFinished(result, null);
				return true;
			}
		}

		//エラー処理。キャンセルのときのみ、PurchaseDataを渡す
		else if(resultCode == Activity.RESULT_OK) {
			IabResult result = new IabResult(responseCode, "billing response is illegal");
			purchaseFlowInfo.listener.onIabPurchaseFinished(result, null);
			return true;
		} else if(resultCode == Activity.RESULT_CANCELED) {
			IabResult result = new IabResult(-1005, "user is canceled.");
			// Built from the stored item type, extraData and the package name; this is the only
			// branch that hands the listener a purchase without data from the store.
			PurchaseData purchase = new PurchaseData(purchaseFlowInfo.itemType,
					purchaseFlowInfo.extraData, context.getPackageName(), purchaseFlowInfo.extraData);

			purchaseFlowInfo.listener.onIabPurchaseFinished(result, purchase);
			return true;
		} else {
			// Any resultCode other than OK or CANCELED ends here as -1006.
			IabResult result = new IabResult(-1006, "billing response is known");
			purchaseFlowInfo.listener.onIabPurchaseFinished(result, null);
			return true;
		}
	}

	protected Intent getBillingServiceIntent() {
		PackageManager packageManager = context.getPackageManager();
		Intent billingServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		Intent result = null;
		// The implicit bind action is resolved here, and the explicit intent returned names the
		// one matching service's package and class.
		List<ResolveInfo> availableServices = packageManager.queryIntentServices(billingServiceIntent, 0);
		// No match, or more than one match, returns null, and startSetup then reports the service
		// as unavailable.
		if(availableServices == null || availableServices.size() != 1) {
			return result;
		}

		ResolveInfo billingService = availableServices.get(0);
		String appPackageName = billingService.serviceInfo.packageName;
		String serviceClassName = billingService.serviceInfo.name;

		ComponentName serviceName = new ComponentName(appPackageName, serviceClassName);
		result = new Intent();
		result.setComponent(serviceName);
		return result;
	}

	/**
	 * Every remote call goes through this getter; it returns null before the connection, after a
	 * disconnect or after dispose.
	 */
	protected IInAppBillingService getBillingService() {
		return billingService;
	}

}
