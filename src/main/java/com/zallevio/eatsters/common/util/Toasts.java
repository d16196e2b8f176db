/*
 * Shows short error toasts for API failures, choosing a message from the numeric code, and long
 * toasts for plain messages.
 */
package com.zallevio.eatsters.common.util;

import android.content.Context;
import android.widget.Toast;

import com.zallevio.eatsters.common.R;
import com.zallevio.eatsters.common.api.response.base.ApiErrorResponse;

public class Toasts {

    /**
     * Uses the response's errorCode unless it is -1, and otherwise falls back to getCode().
     */
    public static void errorToast(Context context, ApiErrorResponse response) {
        if (response.getErrorCode() != -1)
            errorToast(context, response.getErrorCode());
        else
            errorToast(context, response.getCode());
    }

    public static void errorToast(Context context, int code) {
        // For an unmatched code, the code and a closing parenthesis are appended to the
        // unknown-error text.
        String message = context.getString(R.string.err_unknown_error) + code + ")";

        switch (code) {
            case Constants.RESTAURANT_CLOSED_CODE:
                message = context.getString(R.string.err_restaurant_closed);
                break;
            case Constants.STATUS_NOT_ENOUGH_LEFTOVER_PORTIONS:
                message = context.getString(R.string.wrong_voucher_error_msg);
                break;
            // Code -2 gets the no-connection message.
            case -2:
                message = context.getString(R.string.err_no_connection);
                break;
            case 404:
                message = context.getString(R.string.not_found);
                break;
            case 500:
                message = context.getString(R.string.err_server_error);
                break;
            case 401:
                message = context.getString(R.string.err_account_exists);
                break;
            case 5001:
                message = context.getString(R.string.err_payment_error);
                break;

        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showMsg(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
