package com.zallevio.eatsters.common.model

import java.io.Serializable
import java.util.Date

/**
 * Serializable, so every field, Date included, must stay serializable.
 */
data class OrderReviewInfo(
    val orderId: Int,
    val restaurantName: String,
    val orderDate: Date,
): Serializable
