@file:JvmName("OrderReviewInfoKt")

package com.zallevio.eatsters.common.model

import com.zallevio.eatsters.common.model.order_history.OrderHistory
import java.util.Date

/**
 * Positional: id, restaurantName and updatedAt fill orderId, restaurantName and orderDate.
 */
fun OrderHistory.asOrderReviewInfo() = OrderReviewInfo(
    id,
    restaurantName,
    updatedAt ?: Date()
)
