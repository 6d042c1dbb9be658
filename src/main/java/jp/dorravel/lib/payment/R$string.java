package jp.dorravel.lib.payment;

public final class R$string {

	public static final int __lib_purchase_billing_error_general_message = 2131165185;
	public static final int __lib_purchase_billing_notsupport = 2131165186;

	public static final int __lib_purchase_billing_status_0_ok;
	public static final int __lib_purchase_billing_status_1_user_cancel;
	public static final int __lib_purchase_billing_status_2_unknown;
	public static final int __lib_purchase_billing_status_3_billing_unable;
	public static final int __lib_purchase_billing_status_4_item_unavailable;
	public static final int __lib_purchase_billing_status_5_developer_error;
	public static final int __lib_purchase_billing_status_6_error;
	public static final int __lib_purchase_billing_status_7_already_owned;
	public static final int __lib_purchase_billing_status_8_item_not_owned;

	public static final int __lib_purchase_billing_status_cancel = 2131165196;
	public static final int __lib_purchase_billing_status_failed = 2131165197;
	public static final int __lib_purchase_billing_status_success = 2131165198;

	public static final int __lib_purchase_http_status_200;
	public static final int __lib_purchase_http_status_400;
	public static final int __lib_purchase_http_status_401;
	public static final int __lib_purchase_http_status_403;
	public static final int __lib_purchase_http_status_408;
	public static final int __lib_purchase_http_status_500;
	public static final int __lib_purchase_http_status_xxx;

	public static final int __lib_purchase_iabhelper_status_1001_remote_exception;
	public static final int __lib_purchase_iabhelper_status_1002_bad_response;
	public static final int __lib_purchase_iabhelper_status_1003_signature;
	public static final int __lib_purchase_iabhelper_status_1004_send_intent;
	public static final int __lib_purchase_iabhelper_status_1005_user_cancel;
	public static final int __lib_purchase_iabhelper_status_1006_unknown_response;
	public static final int __lib_purchase_iabhelper_status_1007_notoken;
	public static final int __lib_purchase_iabhelper_status_1008_unknown;
	public static final int __lib_purchase_iabhelper_status_1009_unable_subscription;
	public static final int __lib_purchase_iabhelper_status_1010_invalid_consumption;
	
	static {
		__lib_purchase_billing_status_0_ok = 2131165187;
		__lib_purchase_billing_status_1_user_cancel = 2131165188;
		__lib_purchase_billing_status_2_unknown = 2131165189;
		__lib_purchase_billing_status_3_billing_unable = 2131165190;
		__lib_purchase_billing_status_4_item_unavailable = 2131165191;
		__lib_purchase_billing_status_5_developer_error = 2131165192;
		__lib_purchase_billing_status_6_error = 2131165193;
		__lib_purchase_billing_status_7_already_owned = 2131165194;
		__lib_purchase_billing_status_8_item_not_owned = 2131165195;

		__lib_purchase_http_status_200 = 2131165199;
		__lib_purchase_http_status_400 = 2131165200;
		__lib_purchase_http_status_401 = 2131165201;
		__lib_purchase_http_status_403 = 2131165202;
		__lib_purchase_http_status_408 = 2131165203;
		__lib_purchase_http_status_500 = 2131165204;
		__lib_purchase_http_status_xxx = 2131165205;

		
		__lib_purchase_iabhelper_status_1001_remote_exception = 2131165206;
		__lib_purchase_iabhelper_status_1002_bad_response = 2131165207;
		__lib_purchase_iabhelper_status_1003_signature = 2131165208;
		__lib_purchase_iabhelper_status_1004_send_intent = 2131165209;
		__lib_purchase_iabhelper_status_1005_user_cancel = 2131165210;
		__lib_purchase_iabhelper_status_1006_unknown_response = 2131165211;
		__lib_purchase_iabhelper_status_1007_notoken = 2131165212;
		__lib_purchase_iabhelper_status_1008_unknown = 2131165213;
		__lib_purchase_iabhelper_status_1009_unable_subscription = 2131165214;
		__lib_purchase_iabhelper_status_1010_invalid_consumption = 2131165215;
	}
}
