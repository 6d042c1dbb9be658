/*
 * Wraps billing and HTTP outcomes in one result type built on IabResult. Static factories turn an
 * HTTP status, an internal error message, an existing IabResult or plain success into a response
 * code plus message. getDisplayMessage maps those same codes to localized strings, and isSuccess
 * also counts HTTP 200 as success. Code 600 stands for any unlisted HTTP status and 700 for errors
 * raised inside the library.
 */
package jp.dorravel.lib.payment.v3.task;

import android.content.Context;

import java.net.HttpURLConnection;

import jp.dorravel.lib.payment.R;
import jp.dorravel.lib.payment.common.SourceInfo;
import jp.dorravel.lib.payment.v3.IabResult;

public class PaymentTaskResult extends IabResult {

    public PaymentTaskResult(int response, String message) {
        super(response, message);
    }

    /**
     * Each listed HTTP status keeps its own value as the response code. Any other status becomes
     * code 600 and survives only in the message: 302 yields response 600 with "302 UNKNOWN ERROR",
     * and 5 yields "005 UNKNOWN ERROR" because of the %03d padding.
     */
    public static PaymentTaskResult ofHttpStatus(int status) {
        final PaymentTaskResult ret;
        switch (status) {
        case HttpURLConnection.HTTP_OK:
            ret = new PaymentTaskResult(status, "200 OK");
            break;
        case HttpURLConnection.HTTP_BAD_REQUEST:
            ret = new PaymentTaskResult(status,
                    "400 BAD REQUEST");
            break;
        case HttpURLConnection.HTTP_UNAUTHORIZED:
            ret = new PaymentTaskResult(status, "401 UNAUTHORIZED");
            break;
        case HttpURLConnection.HTTP_FORBIDDEN:
            ret = new PaymentTaskResult(status,
                    "403 FORBIDDEN");
            break;
        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
            ret = new PaymentTaskResult(status, "408 TIMEOUT");
            break;
        case HttpURLConnection.HTTP_INTERNAL_ERROR:
            ret = new PaymentTaskResult(status, "500 SERVER ERROR");
            break;
        default:
            ret = new PaymentTaskResult(600, String.format(
                    "%03d UNKNOWN ERROR", status));
            break;
        }

        return ret;
    }

    /**
     * Code 700 marks errors raised inside the library, and the description from SourceInfo(1) is
     * appended after one space. getDisplayMessage has no case for 700, so the parent's display
     * text is used.
     */
    public static PaymentTaskResult ofError(String message) {
        final String msg = String.format("%s %s", message, new SourceInfo(1).getDescription());
        return new PaymentTaskResult(700, msg);
    }

    /**
     * Copies the response code and message, so a plain IabResult can be handed to the finish
     * methods, which take this type.
     */
    public static PaymentTaskResult ofIabResult(IabResult result) {
        return new PaymentTaskResult(result.getResponse(), result.getMessage());
    }

    public static PaymentTaskResult success() {
        // Response 0 with an empty message. It matches none of the HTTP cases, so
        // getDisplayMessage falls through to the parent.
        return new PaymentTaskResult(0, "");
    }

    @Override
    public String getDisplayMessage(Context context) {
        final String message;

        // Codes 200, 400, 401, 403, 408, 500 and 600 get localized resource strings. Because 600
        // covers every unlisted status, the user never sees the original number. All other codes,
        // including 0 and 700, use the parent's text.
        switch (getResponse()) {
            case HttpURLConnection.HTTP_OK:
                message = context.getString(R.string.__lib_purchase_http_status_200);
                break;
            case HttpURLConnection.HTTP_BAD_REQUEST:
                message = context.getString(R.string.__lib_purchase_http_status_400);
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                message = context.getString(R.string.__lib_purchase_http_status_401);
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                message = context.getString(R.string.__lib_purchase_http_status_403);
                break;
            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                message = context.getString(R.string.__lib_purchase_http_status_408);
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                message = context.getString(R.string.__lib_purchase_http_status_500);
                break;
            case 600:
                message = context.getString(R.string.__lib_purchase_http_status_xxx);
                break;
            default:
                message = super.getDisplayMessage(context);
                break;
        }

        return message;
    }

    @Override
    public boolean isSuccess() {
        // HTTP 200 from ofHttpStatus counts as success in addition to whatever the parent accepts.
        return super.isSuccess() || getResponse() == HttpURLConnection.HTTP_OK;
    }
}
