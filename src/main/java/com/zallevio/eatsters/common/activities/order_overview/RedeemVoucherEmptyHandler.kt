/*
 * Handles an empty voucher-redeem response by posting a redeem-code error toast to the activity's
 * handler, so it shows on that handler's thread.
 */
package com.zallevio.eatsters.common.activities.order_overview

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.api.response.base.ApiEmptyResponse
import com.zallevio.eatsters.common.model.Voucher
import com.zallevio.eatsters.common.util.Toasts

internal class RedeemVoucherEmptyHandler(private val activity: OrderOverviewActivity) : (ApiEmptyResponse<Voucher>) -> Unit {
    override fun invoke(response: ApiEmptyResponse<Voucher>) {
        // If the handler is null, nothing is posted and no message appears.
        activity.handler?.post {
            Toasts.showMsg(
                    activity,
                    activity.getText(R.string.redeem_code_error).toString()
            )
        }
    }
}
