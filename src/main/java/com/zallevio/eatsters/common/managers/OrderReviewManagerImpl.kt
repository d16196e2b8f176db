/*
 * Keeps a single pending order review as JSON in preferences and decides when to hand it back:
 * only once the order is old enough and the server still returns it successfully. A refunded or
 * canceled order erases the stored entry, while a failed request or any exception just yields null
 * and keeps the entry for a later check.
 */
package com.zallevio.eatsters.common.managers

import com.zallevio.eatsters.common.api.EatsterApiService
import com.zallevio.eatsters.common.api.response.base.ApiSuccesResponse
import com.zallevio.eatsters.common.model.OrderReviewInfo
import com.zallevio.eatsters.common.model.order_history.OrderHistory
import com.zallevio.eatsters.common.util.BuildConfigHelper
import com.zallevio.eatsters.common.util.PreferenceUtils
import com.google.gson.Gson
import java.util.Date

class OrderReviewManagerImpl(
    private val pUtils: PreferenceUtils,
    private val apiService: EatsterApiService
) : OrderReviewManager {

    private val orderForReviewInfoKey = "orderForReviewInfoKey"

    override fun saveOrderInfo(info: OrderReviewInfo) {
        try {
            // A new entry overwrites any earlier one, since every entry shares one key.
            val infoStr = Gson().toJson(info)
            pUtils.savePreferences(orderForReviewInfoKey, infoStr)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getOrderInfoForReview(): OrderReviewInfo? {
        try {
            val infoStr: String? = pUtils.getString(orderForReviewInfoKey)
            infoStr?.let {
                val info = Gson().fromJson(infoStr, OrderReviewInfo::class.java)
                info?.let {
                    if (shoudBeShowed(it)) {
                        var orderInfo: OrderReviewInfo? = null
                        val response = apiService.getOrderDetails(it.orderId).executeCall()
                        // A non-success response leaves orderInfo null but keeps the stored entry,
                        // so the same check runs again next time.
                        if (response is ApiSuccesResponse<*>) {
                            orderInfo = it
                            val orderHistory = response.data as OrderHistory
                            // A null status or any status other than these two keeps the info and
                            // returns it.
                            orderHistory.status?.let { status ->
                                when (status) {
                                    "refunded",
                                    "canceled" -> {
                                        orderInfo = null
                                        clearData()
                                    }
                                    else -> {

                                    }
                                }
                            }

                        }
                        // let is inline, so this return leaves the whole method; an order that is
                        // too young skips it and ends at the final null.
                        return orderInfo
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    override fun clearData() {
        pUtils.savePreferences(orderForReviewInfoKey, null)
    }


    private fun shoudBeShowed(orderInfo: OrderReviewInfo): Boolean {
        // Age in whole seconds; for example, an order placed one hour ago gives 3600, below the
        // 7200 production threshold, so nothing is returned yet.
        val period = (Date().time - orderInfo.orderDate.time) / 1000
        return period > periodAfterCreation()
    }

    private fun periodAfterCreation(): Double {
        // Test builds wait 30 seconds instead of two hours.
        if (BuildConfigHelper.TEST_ENVIRONMENT) {
            return 30.0
        }
        return 2 * 60 * 60.0
    }
}
