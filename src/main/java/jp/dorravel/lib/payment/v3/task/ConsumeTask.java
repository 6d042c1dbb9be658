/*
 * Runs a consumable in-app purchase as three asynchronous steps: consume any owned items, launch
 * the purchase flow, then consume again after payment. Each check queries the inventory and keeps
 * the purchases the filter accepts. It then walks them one at a time through checkPurchaseStatus
 * and consumeAsync, starting the next only after the previous consume succeeds. The CheckPosition
 * carried along tells onPurchaseStatusChecked whether to start payment or finish with success.
 * Failures end the task through finishWithError, and a cancelled purchase flow ends it through
 * finishWithCancel.
 */
package jp.dorravel.lib.payment.v3.task;

import android.app.Activity;

import java.util.List;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.IabResult;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.lib.payment.v3.PurchaseType;

public class ConsumeTask extends PurchaseStatusApiTask {
	private Activity activity;

	public ConsumeTask(final Activity activity, final String base64Key) {
		super(activity, base64Key);

		this.activity = activity;
	}

	@Override
	protected Inventory.InventoryFilter createInventoryFilter() {
		return new Inventory.InventoryFilter() {
			@Override
			public boolean accept(final PurchaseData data) {
				// Accepts only inapp items whose product id lacks the "unconsumable." prefix, so
				// "unconsumable.gem" is kept out and never consumed; a null purchase is rejected.
				return (data != null && PurchaseType.inapp.toString()
						.equals(data.getItemType()) && !data.getProductId()
						.startsWith("unconsumable."));
			}
		};
	}

	public void onPurchaseResult(final IabResult result, final PurchaseData data) {
		this.logStep("[step2] payment end");

		if (result.isSuccess()) {
			PurchaseLog.debug("[purchase][step2] payment success");
			this.checkAfterPayment();
		} else if (result.isAlreadyOwned()) {
			PurchaseLog.debug("[purchase][step2] payment already owned");
			// An owned item the filter rejects, or a null purchase, would never be consumed by the
			// after-payment check, so the task ends in error; an accepted one goes on to that
			// check, which consumes it.
			final Inventory.InventoryFilter filter = this.createInventoryFilter();

			if (filter != null && !filter.accept(data)) {
				this.finishWithError(PaymentTaskResult.ofIabResult(result));
			} else {
				this.checkAfterPayment();
			}

		} else if (result.isCancelled()) {
			PurchaseLog.debug("[purchase][step2] payment cancel");
			this.finishWithCancel(PaymentTaskResult.ofIabResult(result));
		} else {
			PurchaseLog.debug("[purchase][step2] payment unknown result");
			this.finishWithError(PaymentTaskResult.ofIabResult(result));
		}
	}

	protected void startPayment(final PurchaseType purchaseType, final String sku, final String developerPayload) {
		this.logStep("[step2] payment start : type:%s sku:%s develperPayload:%s", purchaseType.toString(), sku, developerPayload);
		this.getHelper()
			.launchPurchaseFlow(this.getActivity(), sku, purchaseType.toString(), this.getRequestCode(), new IabListener.OnIabPurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(final IabResult result, final PurchaseData data) {
					ConsumeTask.this.onPurchaseResult(result, data);
				}
			}, developerPayload);
	}

	public void checkPurchaseList(final PurchaseStatusApiTask.CheckPosition position) {
		this.logStep("[stepX] check list start");

		this.getHelper().queryInventoryAsync(true, null, new IabListener.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
				ConsumeTask.this.onInventoryChecked(position, result, inventory);
			}
		});
	}

	protected void checkPurchases(final PurchaseStatusApiTask.CheckPosition position, final List<PurchaseData> list) {
		this.logStep("[stepY][%s] purchase status check start", position.toString());

		if (list != null && !list.isEmpty()) {
			// Runs once per purchase: a passing status check consumes the purchase with the
			// listener it receives, and a failing one ends the task without touching the rest of
			// the list.
			final PurchaseStatusApiTask.PurchaseStatusCallback statusCallback = new PurchaseStatusApiTask.PurchaseStatusCallback() {
				@Override
				public void onStatusChecked(final PaymentTaskResult result, final PurchaseData data, final IabListener.OnConsumeFinishedListener consumeListener) {
					ConsumeTask.this.logState(data, result.getState());
					if (result.isSuccess()) {
						PurchaseLog.debug("[purchase][stepY] purchase status check success %s", data != null ? data.getProductId() : null);
						ConsumeTask.this.getHelper().consumeAsync(data, consumeListener);
					} else {
						PurchaseLog.debug("[purchase][stepY] purchase status check false. %s", data != null ? data.getProductId() : null);
						ConsumeTask.this.finishWithError(result);
					}
				}
			};

			final IabListener.OnConsumeFinishedListener consumeListener = new IabListener.OnConsumeFinishedListener() {
				// Counts finished consumes and doubles as the index of the next purchase. With
				// three purchases, counts 1 and 2 start checks on list.get(1) and list.get(2), and
				// count 3 ends the loop.
				private int consumedCount = 0;

				@Override
				public void onConsumeFinished(final PurchaseData purchase, final IabResult result) {
					ConsumeTask.this.logState(purchase);
					this.consumedCount += 1;
					if (result.isSuccess()) {
						PurchaseLog.debug("[purchase][stepY] consume success %s", purchase != null ? purchase.getProductId() : null);
						if (this.consumedCount >= list.size()) {
							ConsumeTask.this.onPurchaseStatusChecked(position);
						} else {
							// Passes itself along so the same counter carries on through the next
							// purchase.
							ConsumeTask.this.checkPurchaseStatus(list.get(this.consumedCount), statusCallback, this);
						}
					} else {
						PurchaseLog.debug("[purchase][stepY] consume failed. %s", purchase != null ? purchase.getProductId() : null);
						ConsumeTask.this.finishWithError(PaymentTaskResult.ofIabResult(result));
					}
				}
			};

			// Starts with the first purchase; the listener chain handles the rest in order.
			this.checkPurchaseStatus(list.get(0), statusCallback, consumeListener);
		} else {
			// With nothing to consume, the step completes at once.
			this.onPurchaseStatusChecked(position);
		}

	}

	protected void onInventoryChecked(final PurchaseStatusApiTask.CheckPosition position, final IabResult result, final Inventory inventory) {
		this.logStep("[stepX] check list end");

		if (result.isFailure()) {
			this.finishWithError(PaymentTaskResult.ofIabResult(result));
		} else {
			// A null inventory leaves the list null, which checkPurchases handles like an empty
			// list.
			List<PurchaseData> list = null;
			if (inventory != null) {
				PurchaseLog.debug("[purchase][stepX] inventory is not null");
				final Inventory.InventoryFilter filter = this.createInventoryFilter();
				list = inventory.getFilteredPurchases(filter);
			}
			this.checkPurchases(position, list);
		}
	}

	protected void onPurchaseStatusChecked(final PurchaseStatusApiTask.CheckPosition position) {
		this.logStep("[stepY][%s] purchase status check end", position.toString());

		if (position == PurchaseStatusApiTask.CheckPosition.before_payment) {
			this.onBeforePaymentChecked();
		} else if (position == PurchaseStatusApiTask.CheckPosition.after_payment) {
			this.onAfterPaymentChecked();
		} else {
			// Reached for any position other than the two handled above.
			this.finishWithError(PaymentTaskResult.ofError("program logic error. please check position type."));
		}
	}

	@Override
	protected boolean validateParameters() {
		// Short-circuits, so the consume rules run only after the base checks pass.
		return super.validateParameters() && this.isConsumeParamsValid();
	}

	protected boolean isConsumeParamsValid() {
		boolean result = false;
		if (this.getPurchaseType() != PurchaseType.inapp) {
			PurchaseLog.debug("[consume_task] The purchase type must be inapp.");
		} else if (this.getSku() == null) {
			PurchaseLog.debug("[consume_task] sku must not be null.");
		} else if (this.getActivity() == null) {
			PurchaseLog.debug("[consume_task] activity must not be null.");
		} else {
			result = true;
		}
		return result;
	}

	@Override
	protected void startPurchase() {
		this.checkBeforePayment();
	}

	public void checkBeforePayment() {
		this.logStep("[step1] check list start");
		this.checkPurchaseList(PurchaseStatusApiTask.CheckPosition.before_payment);
	}

	protected void onBeforePaymentChecked() {
		this.logStep("[step1] check list end");

		// The developer payload sent with the purchase is the value of getExtra.
		this.startPayment(this.getPurchaseType(), this.getSku(), this.getExtra());
	}

	public void checkAfterPayment() {
		this.logStep("[step3] check list start");
		this.checkPurchaseList(PurchaseStatusApiTask.CheckPosition.after_payment);
	}

	protected void onAfterPaymentChecked() {
		this.logStep("[step3] check list end");

		this.finishWithSuccess(PaymentTaskResult.success());
	}

	protected Activity getActivity() {
		return this.activity;
	}
}
