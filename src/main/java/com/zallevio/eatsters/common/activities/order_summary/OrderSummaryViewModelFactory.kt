/*
 * Builds the order summary view model from the id, the optional order and the kiosk flag it holds.
 * A request for any class that is not assignable from that view model throws
 * IllegalArgumentException.
 */
package com.zallevio.eatsters.common.activities.order_summary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.zallevio.eatsters.common.model.order_history.OrderHistory

class OrderSummaryViewModelFactory(private val orderId: Int, var order: OrderHistory?, private val isKioskOrder: Boolean = false) : ViewModelProvider.Factory {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(OrderSummaryViewModel::class.java)) {
            // The unchecked cast is covered by the isAssignableFrom check above.
            return OrderSummaryViewModel(orderId, order, isKioskOrder) as T
        }
        throw IllegalArgumentException("ViewModel Not Found")
    }
}
