/*
 * Holds a response code and a message from the billing service or from IabHelper. It sorts the
 * code into success, cancellation, already owned or failure, and maps it both to a PaymentState
 * result and to a localized message.
 */
package jp.dorravel.lib.payment.v3;

import android.content.Context;

import jp.dorravel.lib.payment.R;
import jp.dorravel.lib.payment.common.db.entity.PaymentState;

/**
 * 課金処理の結果。0 から 8 は課金サービスの応答コード、-1001 から -1010 は IabHelper のコード
 */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		// Only code 0 counts as success; every other code, helper codes included, is a failure.
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public boolean isAlreadyOwned() {
		// Code 7 is the already-owned answer. This check lets callers tell it apart, even though
		// getState records it as a failure.
		return response == 7;
	}

	public boolean isCancelled() {
		// Codes 1 and -1005 are the two codes whose messages are the user-cancel strings, so both
		// count as cancelled.
		return response == 1 || response == -1005;
	}

	/**
	 * @return PaymentState に記録する結果（成功、キャンセル、失敗）
	 */
	public int getState() {
		// Success is checked first, then cancellation. Anything else, for example 7, is recorded
		// as RESULT_FAILURE.
		if (isSuccess()) {
			return PaymentState.RESULT_SUCCESS;
		}
		return isCancelled() ? PaymentState.RESULT_CANCEL : PaymentState.RESULT_FAILURE;
	}

	public String getDisplayMessage(Context context) {
		// Each known code has its own string resource. Any other code, for example 9, falls
		// through to the general billing error message.
		switch (response) {
		case 0: return context.getString(R.string.__lib_purchase_billing_status_0_ok);
		case 1: return context.getString(R.string.__lib_purchase_billing_status_1_user_cancel);
		case 2: return context.getString(R.string.__lib_purchase_billing_status_2_unknown);
		case 3: return context.getString(R.string.__lib_purchase_billing_status_3_billing_unable);
		case 4: return context.getString(R.string.__lib_purchase_billing_status_4_item_unavailable);
		case 5: return context.getString(R.string.__lib_purchase_billing_status_5_developer_error);
		case 6: return context.getString(R.string.__lib_purchase_billing_status_6_error);
		case 7: return context.getString(R.string.__lib_purchase_billing_status_7_already_owned);
		case 8: return context.getString(R.string.__lib_purchase_billing_status_8_item_not_owned);
		case -1001: return context.getString(R.string.__lib_purchase_iabhelper_status_1001_remote_exception);
		case -1002: return context.getString(R.string.__lib_purchase_iabhelper_status_1002_bad_response);
		case -1003: return context.getString(R.string.__lib_purchase_iabhelper_status_1003_signature);
		case -1004: return context.getString(R.string.__lib_purchase_iabhelper_status_1004_send_intent);
		case -1005: return context.getString(R.string.__lib_purchase_iabhelper_status_1005_user_cancel);
		case -1006: return context.getString(R.string.__lib_purchase_iabhelper_status_1006_unknown_response);
		case -1007: return context.getString(R.string.__lib_purchase_iabhelper_status_1007_notoken);
		case -1008: return context.getString(R.string.__lib_purchase_iabhelper_status_1008_unknown);
		case -1009: return context.getString(R.string.__lib_purchase_iabhelper_status_1009_unable_subscription);
		case -1010: return context.getString(R.string.__lib_purchase_iabhelper_status_1010_invalid_consumption);
		default: return context.getString(R.string.__lib_purchase_billing_error_general_message);
		}
	}

	@Override
	public String toString() {
		// Gives log text such as "IabResult: msg (response: -1003)".
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
