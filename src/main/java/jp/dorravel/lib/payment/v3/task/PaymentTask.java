/*
 * Base for a billing task. start records the purchase type and SKU, validates the setup, prepares
 * an IabHelper asynchronously and then hands control to the subclass's startPurchase. Subclasses
 * end each path through finishWithSuccess, finishWithCancel or finishWithError, which notify the
 * listener and then dispose the helper. While logging is enabled, steps and purchase states are
 * saved through the database models along the way.
 */
package jp.dorravel.lib.payment.v3.task;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.common.db.entity.PaymentState;
import jp.dorravel.lib.payment.common.db.entity.PaymentStepLog;
import jp.dorravel.lib.payment.common.db.model.PaymentStateModel;
import jp.dorravel.lib.payment.common.db.model.PaymentStepLogModel;
import jp.dorravel.lib.payment.v3.IabHelper;
import jp.dorravel.lib.payment.v3.IabHelperInterface;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.IabResult;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.lib.payment.v3.PurchaseType;

public abstract class PaymentTask {

	/**
	 * タスクの終了（成功・キャンセル・エラー）の通知先
	 */
	public interface OnPurchaseFinishListener {
		void onSuccess(PaymentTaskResult result);

		void onCancel(PaymentTaskResult result);

		void onError(PaymentTaskResult result);
	}

	/**
	 * タスクのキャンセルを通知するハンドラ
	 */
	public interface CancelableTaskHandler {
		void onTaskCanceled(PaymentTask task, PaymentTaskResult result);
	}

	private Context context;
	private String base64Key;
	private OnPurchaseFinishListener listener;
	private PurchaseType purchaseType;
	private IabHelperInterface helper;
	private String sku;
	private String extra;
	private PaymentStateModel stateModel;
	private PaymentStepLogModel stepLogModel;
	private boolean loggingEnabled;
	private final List<CancelableTaskHandler> taskHandlers = new ArrayList<CancelableTaskHandler>();

	/**
	 * initHelper and initModels call overridable factory methods from here, so a subclass override
	 * runs before the subclass's own fields are assigned.
	 */
	public PaymentTask(final Context context, final String base64Key) {
		this.context = context;
		this.base64Key = base64Key;
		this.loggingEnabled = true;

		this.initHelper();
		this.initModels();
	}

	protected PaymentStateModel createStateModel(final Context context) {
		return new PaymentStateModel(context);
	}

	/**
	 * フィルタリングするルールを定義する
	 */
	protected abstract Inventory.InventoryFilter createInventoryFilter();

	protected abstract void startPurchase();

	public PaymentTask start(final PurchaseType purchaseType, final String sku) {
		this.logStep("[start] " + purchaseType + " " + sku);

		this.setPurchaseType(purchaseType);
		this.setSku(sku);

		// Validation fails when no listener is set; in that case finishWithError has nobody to
		// notify and only releases the helper.
		if (!this.validateParameters()) {
			PurchaseLog.debug("[purchase] task parameter verification failed");
			this.finishWithError(PaymentTaskResult.ofError("task parameter verification failed"));
		} else {
			// Setup completes asynchronously; onPrepareFinished receives the result and either
			// starts the purchase or ends with an error.
			this.helper.startSetup(new IabListener.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(final IabResult result) {
					PaymentTask.this.onPrepareFinished(result);
				}
			});
		}
		// Returned in both branches so calls can be chained; the outcome arrives through the
		// listener.
		return this;
	}

	public PaymentTask setOnPurchaseFinishListener(final OnPurchaseFinishListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Only stores the values; unlike start, it neither validates nor begins setup.
	 */
	public PaymentTask setPurchase(final PurchaseType purchaseType, final String sku) {
		this.setPurchaseType(purchaseType);
		this.setSku(sku);
		return this;
	}

	public PaymentTask addTaskHandler(final CancelableTaskHandler handler) {
		this.taskHandlers.add(handler);
		return this;
	}

	protected void setSku(final String sku) {
		this.sku = sku;
	}

	protected void onPrepareFinished(final IabResult result) {
		this.logStep("[purchase] onPrepareFinished");
		if (result.isSuccess()) {
			PurchaseLog.debug("[purchase] setup success");
			this.startPurchase();
		} else {
			PurchaseLog.error("[purchase] setup error");
			this.finishWithError(PaymentTaskResult.ofIabResult(result));
		}
	}

	/**
	 * Skipped when logging is off or data is null; the overload below also records the result
	 * state.
	 */
	public void logState(final PurchaseData data) {
		if (this.isLoggingEnabled() && data != null) {
			PurchaseLog.debug("[payment_task] logState : %s", data.toString());
			if (this.getStateModel() != null) {
				this.getStateModel().save(PaymentState.create(data));
			}
		}
	}

	public void logState(final PurchaseData data, final int resultState) {
		if (this.isLoggingEnabled() && data != null) {
			PurchaseLog.debug("[payment_task] logState : %d %s", resultState, data.toJson());
			if (this.getStateModel() != null) {
				this.getStateModel().save(PaymentState.create(data, resultState));
			}
		}
	}

	protected void setPurchaseType(final PurchaseType type) {
		this.purchaseType = type;
	}

	protected void finishWithError(final PaymentTaskResult result) {
		this.logStep("[error] " + result);
		// The listener is notified before release, so the helper still exists during the callback.
		final OnPurchaseFinishListener finishListener = this.getListener();
		if (finishListener != null) {
			finishListener.onError(result);
		}
		this.release();
	}

	protected PaymentStepLogModel createStepLogModel(final Context context) {
		return new PaymentStepLogModel(context);
	}

	protected void finishWithSuccess(final PaymentTaskResult result) {
		this.logStep("[success] " + result);
		final OnPurchaseFinishListener finishListener = this.getListener();
		if (finishListener != null) {
			finishListener.onSuccess(result);
		}
		this.release();
	}

	/**
	 * Checks run in order, and the first missing piece is logged and stops the check; all four
	 * must be present to return true.
	 */
	protected boolean validateParameters() {
		boolean result = false;
		if (this.getContext() == null) {
			PurchaseLog.debug("[purchase] context is null");
		} else if (this.getBase64Key() == null) {
			PurchaseLog.debug("[purchase] base64 key is null");
		} else if (this.getHelper() == null) {
			PurchaseLog.debug("[purchase] helper is null");
		} else if (this.getListener() == null) {
			PurchaseLog.debug("[purchase] finish listener is null");
		} else {
			PurchaseLog.debug("[purchase] parameter check passed");
			result = true;
		}
		return result;
	}

	protected void finishWithCancel(final PaymentTaskResult result) {
		this.logStep("[cancel] " + result);
		// Cancel handlers are told before the finish listener.
		for (final CancelableTaskHandler handler : this.taskHandlers) {
			handler.onTaskCanceled(this, result);
		}
		final OnPurchaseFinishListener finishListener = this.getListener();
		if (finishListener != null) {
			finishListener.onCancel(result);
		}
		this.release();
	}

	protected void initHelper() {
		if (this.helper == null) {
			this.helper = this.createHelper();
		}
	}

	/**
	 * Disposes the helper and drops it. validateParameters rejects a null helper, so a released
	 * task fails validation if started again unless initHelper runs first.
	 */
	public PaymentTask release() {
		if (this.helper != null) {
			this.helper.dispose();
			this.helper = null;
		}
		return this;
	}

	protected void initModels() {
		this.stateModel = this.createStateModel(this.getContext());
		this.stepLogModel = this.createStepLogModel(this.getContext());
	}

	protected IabHelperInterface createHelper() {
		PurchaseLog.debug("[payment_task] create helper");
		return new IabHelper(this.getContext(), this.getBase64Key());
	}

	public IabHelperInterface getHelper() {
		return this.helper;
	}

	protected Context getContext() {
		return this.context;
	}

	protected String getBase64Key() {
		return this.base64Key;
	}

	protected OnPurchaseFinishListener getListener() {
		return this.listener;
	}

	public String getSku() {
		return this.sku;
	}

	public PurchaseType getPurchaseType() {
		return this.purchaseType;
	}

	/**
	 * The template and arguments are first handed to the log as given. When there are arguments,
	 * the template is then formatted with String.format; the text is logged again and saved as a
	 * step log entry. For example, "[stepY][%s] purchase status check start" with "before_payment"
	 * is stored as "[stepY][before_payment] purchase status check start". Without arguments the
	 * template is used unchanged, so it never goes through String.format.
	 */
	public void logStep(String template, final Object... args) {
		if (this.isLoggingEnabled()) {
			PurchaseLog.debug(template, args);
			if (args != null && args.length > 0) {
				template = String.format(template, args);
			}
			PurchaseLog.debug(template);
			final PaymentStepLogModel stepLogModel = this.getStepLogModel();
			if (stepLogModel != null) {
				stepLogModel.save(PaymentStepLog.create(template, 1));
			}
		}
	}

	protected String getExtra() {
		return this.extra;
	}

	/**
	 * The request code ConsumeTask passes to launchPurchaseFlow; subclasses may override it.
	 */
	protected int getRequestCode() {
		return 1;
	}

	protected PaymentStateModel getStateModel() {
		return this.stateModel;
	}

	protected PaymentStepLogModel getStepLogModel() {
		return this.stepLogModel;
	}

	public boolean isLoggingEnabled() {
		return this.loggingEnabled;
	}

}
