package com.zallevio.eatsters.common.fragments.orders

import com.zallevio.eatsters.common.model.order_history.OrderHistory

/**
 * States posted by OrdersViewModel; Loading(false) hides the spinner.
 */
sealed class ProfileViewState {
    class Loading(val show: Boolean = true) : ProfileViewState()
    class Error(val message: Any) : ProfileViewState()
    class Fetched(val orders: MutableList<OrderHistory>) : ProfileViewState()

    val isError: Boolean
        get() = this is Error
}
