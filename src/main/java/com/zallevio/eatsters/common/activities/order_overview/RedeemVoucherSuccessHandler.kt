/*
 * Posts the redeemed voucher to the activity's addRedeemCode through its handler, so it is applied
 * on that handler's thread; a null handler drops it.
 */
package com.zallevio.eatsters.common.activities.order_overview

import com.zallevio.eatsters.common.api.response.base.ApiSuccesResponse
import com.zallevio.eatsters.common.model.Voucher

internal class RedeemVoucherSuccessHandler(private val activity: OrderOverviewActivity)
    : (ApiSuccesResponse<Voucher>) -> Unit {
    override fun invoke(response: ApiSuccesResponse<Voucher>) {
        activity.handler?.post {
            activity.addRedeemCode(response.data)
        }
    }
}
