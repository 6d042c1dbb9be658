/*
 * Runs one purchase as an activity. onCreate reads the "bundle" extra (sku and type), stores it,
 * shows the layout and starts a payment task. The task is a ConsumeTask for inapp or a
 * SubscriptionTask otherwise, keyed by the subclass's getTaskSku(). The task's callbacks end the
 * activity with RESULT_OK, RESULT_CANCELED or 1, and the stored bundle goes back in the result
 * intent. Activity results are forwarded to the task's helper, the back key is swallowed, and
 * onDestroy releases the task.
 */
package jp.dorravel.lib.payment.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import jp.dorravel.lib.payment.R;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.lib.payment.v3.PurchaseType;
import jp.dorravel.lib.payment.v3.task.ConsumeTask;
import jp.dorravel.lib.payment.v3.task.PaymentTask;
import jp.dorravel.lib.payment.v3.task.PaymentTaskResult;
import jp.dorravel.lib.payment.v3.task.PurchaseStatusApiTask;
import jp.dorravel.lib.payment.v3.task.PurchaseStatusCheckInterface;
import jp.dorravel.lib.payment.v3.task.SubscriptionTask;

/**
 * 購入処理用Activity（抽象クラス）
 * <p>
 * 　IN パラメータ
 * 　　Intentの"bundle"（sku, type）を保持
 * 　OUT 結果
 * 　以下いずれかで応答する
 * 　　setResult(RESULT_OK, intent)
 *       setResult(RESULT_CANCELED, intent)
 *       setResult(1, intent)　エラー
 *       キャンセル・エラー時はintentの"error"に理由を含む
 * </p>
 */
public abstract class BasePurchaseActivity extends Activity implements
		PurchaseStatusCheckInterface {

	private String sku;

	private PurchaseType purchaseType;

	/**
	 * Null until startPurchaseTask runs, and null again after stopPurchaseTask.
	 */
	private PurchaseStatusApiTask purchaseTask;

	private Bundle bundle;

	/**
	 * Stores the bundle under the "bundle" key, which handleIntent reads back.
	 */
	public static Intent createLaunchIntent(Context context,
			Class<? extends BasePurchaseActivity> clazz, Bundle bundle) {
		Intent intent = new Intent(context, clazz);
		intent.putExtra("bundle", bundle);
		return intent;
	}

	public static Bundle createPurchaseBundle(PurchaseType type, String sku) {
		Bundle bundle = new Bundle();
		// Stored as the enum's name so handleIntent can turn it back with PurchaseType.valueOf.
		bundle.putString("type", type.toString());
		bundle.putString("sku", sku);
		return bundle;
	}

	/**
	 * The message argument is not used; the result carries only the stored bundle.
	 */
	public Intent createSuccessIntent(String message) {
		Intent intent = new Intent();
		intent.putExtra("bundle", getBundle());

		return intent;
	}

	public Intent createErrorIntent(String message) {
		Intent intent = new Intent();
		// When a bundle was stored, "error" is written into that same object. When handleIntent
		// failed before setBundle, as on the onCreate error path, a fresh Bundle holds only the
		// error.
		Bundle bundle = getBundle() != null ? getBundle() : new Bundle();
		bundle.putString("error", message);
		intent.putExtra("bundle", bundle);

		return intent;
	}

	protected void setupLayout() {
		setContentView(R.layout.activity_base_purchase);
		showWaitDialog();
		disableFinishOnTouchOutside();
	}

	/*
	 * Intentからパラメータを取得しメンバーに保持
	 */
	protected boolean handleIntent(Intent intent) {
		if (intent == null) {
			PurchaseLog.error("[purchase] intent is invalid");
			return false;
		}

		Bundle bundle = intent.getBundleExtra("bundle");
		if (bundle == null) {
			PurchaseLog.error("[purchase] bundle is none");
			return false;
		}

		String sku = bundle.getString("sku");
		// Rejects both a null sku and an empty one.
		if (sku == null || sku.length() <= 0) {
			PurchaseLog.error("[purchase] sku is invalid");
			return false;
		}

		// Enum.valueOf throws for a missing or unknown type, so a bad type raises an exception
		// instead of returning false.
		PurchaseType type = PurchaseType.valueOf(bundle.getString("type"));
		PurchaseLog.debug("[purchase] sku:%s type:%s", sku, type.toString());

		// Subclasses can override handleBundle to read extra keys; the base version always
		// succeeds.
		return handleBundle(bundle);
	}

	protected boolean handleBundle(Bundle bundle) {
		String sku = bundle.getString("sku");
		PurchaseType type = PurchaseType.valueOf(bundle.getString("type"));

		setBundle(bundle);
		setSku(sku);
		setPurchaseType(type);

		return true;
	}

	private void startPurchaseTask() {
		purchaseTask = createPurchaseTask(getPurchaseType());
		// The check interface and the listener are attached before start, so any callback from the
		// task reaches this activity.
		purchaseTask.setPurchaseStatusCheckInterface(this);
		PurchaseTaskFinishListener taskListener = new PurchaseTaskFinishListener();
		purchaseTask.setOnPurchaseFinishListener(taskListener);
		purchaseTask.start(getPurchaseType(), getSku());
	}

	private void stopPurchaseTask() {
		// The guard makes repeat calls harmless, for example onDestroy after onCreate quit before
		// a task existed.
		if (purchaseTask == null) {
			return;
		}
		purchaseTask.release();
		purchaseTask = null;
	}

	protected PurchaseStatusApiTask createPurchaseTask(PurchaseType type) {
		String base64Key = getTaskSku();
		PurchaseStatusApiTask task;

		// Chooses by the stored purchase type. The ConsumeTask's inventory filter delegates to
		// this activity's createInventoryFilter, so a subclass can change which purchases it
		// selects.
		if (getPurchaseType() == PurchaseType.inapp) {
			PurchaseLog.debug("[purchase] new ConsumeTask");
			task = new ConsumeTask(this, base64Key) {
				@Override
				protected Inventory.InventoryFilter createInventoryFilter() {
					return BasePurchaseActivity.this.createInventoryFilter();
				};
			};
		} else {
			PurchaseLog.debug("[purchase] new SubscriptionTask");
			task = new SubscriptionTask(this, base64Key);
		}
		return task;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void disableFinishOnTouchOutside(){
		// setFinishOnTouchOutside exists from API 11, hence the TargetApi annotation.
		this.setFinishOnTouchOutside(false);
	}

	protected void setPurchaseType(PurchaseType purchaseType) {
		this.purchaseType = purchaseType;
	}

	protected void setSku(String sku) {
		this.sku = sku;
	}

	protected void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	protected String getSku() {
		return sku;
	}

	protected PurchaseType getPurchaseType() {
		return purchaseType;
	}

	protected Bundle getBundle() {
		return bundle;
	}

	protected abstract String getTaskSku();

	protected Inventory.InventoryFilter createInventoryFilter() {

		// Rejects a null purchase, one failing the item-type check, a null product id, and any id
		// starting with "unconsumable.". For example "unconsumable.gold" is rejected and "gold"
		// passes.
		return new Inventory.InventoryFilter() {

			@Override
			public boolean accept(PurchaseData purchase) {
				if (purchase == null) {
					return false;
				}
				if (purchase.getItemType() != PurchaseType.inapp.toString()) {
					return false;
				}
				String sku = purchase.getProductId();
				if (sku == null) {
					return false;
				}
				if (sku.startsWith("unconsumable.")) {
					return false;
				}
				return true;
			}
		};

	}

	protected void finishWithSuccess() {
		PurchaseLog.debug("[purchase] finishOnSuccess");
		hideWaitDialog();
		// The success result goes back with RESULT_OK.
		setResult(RESULT_OK, createSuccessIntent(""));
		finish();
	}

	protected void finishWithError(String message) {
		PurchaseLog.debug("[purchase] finishOnError");
		hideWaitDialog();
		// Code 1 keeps errors apart from RESULT_OK (-1) and RESULT_CANCELED (0).
		setResult(1, createErrorIntent(message));
		finish();
	}

	protected void finishWithCancel(String message) {
		PurchaseLog.debug("[purchase] finishOnCancel");
		hideWaitDialog();
		setResult(RESULT_CANCELED, createErrorIntent(message));
		finish();
	}

	/**
	 * Shows no dialog here, only logs; subclasses can override both hooks.
	 */
	protected void showWaitDialog() {
		PurchaseLog.debug("[purchase] showWaitDialog");
	}

	protected void hideWaitDialog() {
		PurchaseLog.debug("[purchase] hideWaitDialog");
	}

	private class PurchaseTaskFinishListener implements
			PaymentTask.OnPurchaseFinishListener {
		@Override
		public void onCancel(PaymentTaskResult result) {
			// Cancel and error pass the task result's display message into the result bundle's
			// "error" key.
			finishWithCancel(result.getDisplayMessage(BasePurchaseActivity.this));
		}

		@Override
		public void onSuccess(PaymentTaskResult result) {
			finishWithSuccess();
		}

		@Override
		public void onError(PaymentTaskResult result) {
			finishWithError(result.getDisplayMessage(BasePurchaseActivity.this));
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while a purchase runs; onKeyDown swallows KEYCODE_BACK as well.
		PurchaseLog.debug("onBackPressed");
		// do nothing.
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releasing the task on destroy stops its callbacks from finishing an activity that is
		// already gone.
		stopPurchaseTask();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// intent解析
		if (!handleIntent(getIntent())) {
			PurchaseLog.debug("[purchase] intent is illegal.");
			finishWithError("[purchase] checkIntent false");
			return;
		}

		// 各種準備
		setupLayout();
		startPurchaseTask();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			PurchaseLog.debug("onKeyDown back pressed");
			// do nothing.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		PurchaseLog.debug("[purchase] onActivityResult");
		// If there is no task or no helper, or the helper returns false, it only logs. When the
		// helper accepts the result, it also passes it to super.
		if (purchaseTask == null || purchaseTask.getHelper() == null
				|| !purchaseTask.getHelper().handleActivityResult(requestCode, resultCode, data)) {
			PurchaseLog.debug("[purchase] onActivityResult : purchase handled");
		} else {
			PurchaseLog.debug("[purchase] onActivityResult : purchase NOT handled");
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
