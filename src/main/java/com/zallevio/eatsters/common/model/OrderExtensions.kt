/*
 * Pulls round-up and tip amounts from an order's additional items.
 */
package com.zallevio.eatsters.common.model

import com.zallevio.eatsters.common.model.order_history.OrderHistory

/**
 * The first item whose type matches wins; a null list or no match gives 0.0.
 */
fun OrderHistory.roundUp(): Double = additionalOrderItems?.firstOrNull {
    it.itemType == "round_up"
}?.amount ?: 0.0

fun OrderHistory.tipValue(): Double = additionalOrderItems?.firstOrNull {
    it.itemType == "tip"
}?.amount ?: 0.0
