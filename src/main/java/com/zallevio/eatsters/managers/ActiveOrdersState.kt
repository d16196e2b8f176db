/*
 * State handed to listeners: either no active orders or a list of them. orders() gives a list in
 * both cases, and an empty one for Empty.
 */
package com.zallevio.eatsters.managers

import com.zallevio.eatsters.common.model.order_history.OrderHistory

sealed class ActiveOrdersState {
    object Empty : ActiveOrdersState()
    class Orders(val orders: List<OrderHistory>) : ActiveOrdersState()

    fun orders(): List<OrderHistory> {
        return when(this) {
            is Empty -> listOf()
            is Orders -> orders
        }
    }
}
