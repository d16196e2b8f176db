/*
 * Serializable summary of an order for reviewing, built from an OrderHistory.
 */
package com.zallevio.eatsters.common.model

import com.zallevio.eatsters.common.model.order_history.OrderHistory
import java.io.Serializable
import java.util.Date

data class OrderReviewInfo(
    val orderId: Int,
    val restaurantName: String,
    val orderDate: Date,
): Serializable

/**
 * A null updatedAt falls back to the current time at conversion.
 */
fun OrderHistory.asOrderReviewInfo() = OrderReviewInfo(
    id,
    restaurantName,
    updatedAt ?: Date()
)
