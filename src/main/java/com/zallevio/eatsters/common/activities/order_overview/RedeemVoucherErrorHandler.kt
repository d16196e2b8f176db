/*
 * Posts an error toast for the failed voucher redemption's code through the activity's handler;
 * with no handler set, the error goes unshown.
 */
package com.zallevio.eatsters.common.activities.order_overview

import com.zallevio.eatsters.common.api.response.base.ApiErrorResponse
import com.zallevio.eatsters.common.model.Voucher
import com.zallevio.eatsters.common.util.Toasts

internal class RedeemVoucherErrorHandler(private val activity: OrderOverviewActivity) : (ApiErrorResponse<Voucher>) -> Unit {
    override fun invoke(response: ApiErrorResponse<Voucher>) {
        activity.handler?.post {
            Toasts.errorToast(activity, response.code)
        }
    }
}
