package com.zallevio.eatsters.common.activities.order_summary

import com.zallevio.eatsters.common.model.order_history.OrderHistory

/**
 * Sums price times amount over every item and its side dishes; an empty history gives 0.0.
 */
fun OrderHistory.calculatedTotal(): Double {
    var calculated = 0.0

    orderHistoryItems.forEach { item ->
        calculated += item.price * item.amount
        item.sideDishes.forEach { side ->
            calculated += side.price * side.amount
        }
    }

    return calculated
}
