/*
 * Error carries its message as Any, so a receiver checks its type before showing it; isError tests
 * for Error without a cast.
 */
package com.zallevio.eatsters.common.fragments.orders

import com.zallevio.eatsters.common.model.order_history.OrderHistory

/**
 * States posted by OrdersViewModel; Loading(false) hides the spinner.
 */
sealed class OrdersViewState {
    class Loading(val show: Boolean = true) : OrdersViewState()
    class Error(val message: Any) : OrdersViewState()
    class Fetched(val orders: MutableList<OrderHistory>) : OrdersViewState()

    val isError: Boolean
        get() = this is Error
}
