/*
 * Contract for keeping one order's review info and handing it back when due.
 */
package com.zallevio.eatsters.common.managers

import com.zallevio.eatsters.common.model.OrderReviewInfo

interface OrderReviewManager {

    fun saveOrderInfo(info: OrderReviewInfo)

    fun getOrderInfoForReview(): OrderReviewInfo?

    fun clearData()
}
