/*
 * Runs a subscription purchase as three steps driven by billing callbacks: a check of owned
 * purchases, the purchase flow, then a second check. Each check queries the inventory, keeps only
 * purchases whose item type is subs and, if any exist, runs the inherited status check on the
 * first one before moving on. A CheckPosition passed down the callback chain decides whether the
 * end of a check launches the purchase or finishes with success. Validation requires the subs
 * type, a SKU and an Activity before any step starts.
 */
package jp.dorravel.lib.payment.v3.task;

import android.app.Activity;

import java.util.List;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.IabResult;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.Inventory.InventoryFilter;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.lib.payment.v3.PurchaseType;

public class SubscriptionTask extends PurchaseStatusApiTask {

    /**
     * Kept for launchPurchaseFlow, which needs an Activity to show the purchase screen.
     */
    private Activity activity;

    public SubscriptionTask(Activity activity, String base64EncodePublicKey) {
        super(activity, base64EncodePublicKey);
        this.activity = activity;
    }

    /**
     * Subscription 用フィルター
     *
     * @return Subscription 用フィルター
     */
    @Override
    protected InventoryFilter createInventoryFilter() {
        return new InventoryFilter() {

            @Override
            public boolean accept(PurchaseData purchaseData) {
                // Accepts only non-null purchases whose item type string equals that of
                // PurchaseType.subs. onInventoryChecked uses it to drop all other purchases.
                return purchaseData != null
                        && PurchaseType.subs.toString().equals(purchaseData.getItemType());
            }
        };
    }

    /**
     * 購入結果をハンドリングする
     */
    protected void onPaymentResult(IabResult result, PurchaseData purchaseData) {
        logStep("[step2] start payment end");

        // Only a successful purchase leads to step 3. Already owned and user cancel both end as
        // cancel rather than error, and keep the billing code and message.
        if (result.isSuccess()) {
            PurchaseLog.debug("[purchase][step2] payment success");

            // 購入後のチェックを開始する
            startAfterPaymentCheck();
        } else if (result.isAlreadyOwned()) {
            PurchaseLog.debug("[purchase][step2] payment already owned");

            // すでに購入済み
            finishWithCancel(PaymentTaskResult.ofIabResult(result));
        } else if (result.isCancelled()) {
            PurchaseLog.debug("[purchase][step2] payment cancel");

            // ユーザーキャンセル
            finishWithCancel(PaymentTaskResult.ofIabResult(result));
        } else {
            PurchaseLog.debug("[purchase][step2] payment failure");

            // その他のエラー
            finishWithError(PaymentTaskResult.ofIabResult(result));
        }
    }

    /**
     * デフォルトでは Subscription の内容で呼び出す
     *
     * @param type       対応する PurchaseType
     * @param sku        対象の SKU 番号
     * @param developerPayload developer payload
     */
    protected void startPayment(PurchaseType type, String sku, String developerPayload) {
        // The result comes back through onPaymentResult, and getRequestCode supplies the request
        // code for the flow. The payload is getExtra, passed in by onBeforePaymentCheckEnd.
        logStep("[step2] start payment start");

        // Subscription を購入する
        getHelper().launchPurchaseFlow(getActivity(), sku, type.toString(), getRequestCode(), new IabListener.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, PurchaseData info) {
                onPaymentResult(result, info);
            }
        }, developerPayload);
    }

    /**
     * 購入済みリストを問い合わせる
     */
    public void checkPurchaseStatus(final CheckPosition checked) {
        logStep("[stepX][%s] check list start", checked.toString());

        // Passing null instead of a SKU list asks for all owned items. The position travels into
        // the callback, so the same code serves both checks.
        getHelper().queryInventoryAsync(true, null, new IabListener.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                onInventoryChecked(checked, result, inventory);
            }
        });
    }

    protected void onInventoryChecked(CheckPosition checked, IabResult result, Inventory inventory) {
        logStep("[stepX][%s] check list end", checked);

        // purchases stays null when the inventory is null, and onPurchaseStatusListed treats that
        // the same as an empty list.
        List<PurchaseData> purchases = null;

        // A failed query ends the task before any later step.
        if (result.isFailure()) {
            // 問い合わせに失敗したのでエラーで終了する
            finishWithError(PaymentTaskResult.ofIabResult(result));
        } else {
            if (inventory != null) {
                PurchaseLog.debug("[purchase][stepX] inventory is not null");

                purchases = inventory.getFilteredPurchases(createInventoryFilter());
            }

            // 購入済みかどうかのハンドリング
            onPurchaseStatusListed(checked, purchases);
        }
    }

    /**
     * 購入リストがあればステータスチェックを開始する
     */
    protected void onPurchaseStatusListed(final CheckPosition checked, List<PurchaseData> purchases) {
        logStep("[stepY][%s] purchase status check start", checked.toString());

        // Only the first subscription is checked, and the status passed to the callback is not
        // inspected: finishing the check is what advances the flow. With no subscriptions the step
        // ends at once.
        if (purchases != null && !purchases.isEmpty()) {
            final PurchaseStatusCallback listener = new PurchaseStatusCallback() {
                @Override
                public void onStatusChecked(PaymentTaskResult status, PurchaseData information,
                        IabListener.OnConsumeFinishedListener consumeListener) {
                    // ステータスチェック完了を通知する
                    onStatusCheckEnd(checked);
                }
            };

            // 先頭の購入情報のステータスを確認する
            checkPurchaseStatus(purchases.get(0), listener, null);
        } else {
            PurchaseLog.debug("[purchase][stepY][%s] no subscription list found.", checked.toString());

            // ステータスチェック完了
            onStatusCheckEnd(checked);
        }
    }

    /**
     * n 番めのステータスチェックが終わったことを通知する
     */
    protected void onStatusCheckEnd(CheckPosition checked) {
        logStep("[stepY][%s] purchase status check end", checked.toString());

        // before_payment leads on to the purchase and after_payment to success. Any other position
        // ends the task with code 700 from ofError.
        if (checked == CheckPosition.before_payment) {
            // 1 番めのチェックが終了したらコールする
            onBeforePaymentCheckEnd();
        } else if (checked == CheckPosition.after_payment) {
            // 3 番めのチェックが終了したらコールする
            onAfterPaymentCheckEnd();
        } else {
            // 順序間違い
            PurchaseLog.error("[purchase][stepY][%s] purchase status check callback position is illegal.", checked.toString());

            // 致命的なエラーとして終了
            finishWithError(PaymentTaskResult.ofError("program logic error."));
        }
    }

    /**
     * 引数の妥当性のチェック
     *
     * @return チェックにすべてパスしたら true
     */
    @Override
    protected boolean validateParameters() {
        // The parent's checks run first and short-circuit, so validateArguments runs only when
        // they pass.
        return super.validateParameters() && validateArguments();
    }

    /**
     * 引数が正しい形式かを判定する
     *
     * @return 正しいなら true
     */
    protected boolean validateArguments() {
        // The checks run in order (type subs, non-null SKU, non-null Activity), and the first
        // failure is logged and returns false at once.
        if (getPurchaseType() != PurchaseType.subs) {
            PurchaseLog.debug("[subscription_task] The purchase type must be subs.");
            return false;
        }

        if (getSku() == null) {
            PurchaseLog.debug("[subscription_task] sku must not be null.");
            return false;
        }

        if (getActivity() == null) {
            PurchaseLog.debug("[subscription_task] activity must not be null.");
            return false;
        }

        return true;
    }

    @Override
    protected void startPurchase() {
        // 購入動作を開始する（開始前のチェックから）
        startBeforePaymentCheck();
    }

    public void startBeforePaymentCheck() {
        logStep("[step1] check list start");

        checkPurchaseStatus(CheckPosition.before_payment);
    }

    protected void onBeforePaymentCheckEnd() {
        // Step 2 starts with the task's own type and SKU, and getExtra serves as the developer
        // payload.
        logStep("[step1] check list end");

        // step2
        startPayment(getPurchaseType(), getSku(), getExtra());
    }

    public void startAfterPaymentCheck() {
        logStep("[step3] check list start");

        checkPurchaseStatus(CheckPosition.after_payment);
    }

    protected void onAfterPaymentCheckEnd() {
        logStep("[step3] check list end");

        PurchaseLog.debug("[purchase] congratulations all flow passed successfully!!");
        // Success is reported only after the purchase went through and the second check ended.
        finishWithSuccess(PaymentTaskResult.success());
    }

    protected Activity getActivity() {
        return activity;
    }
}
