/*
 * Builds OrderTrackingViewModel with the order id, optional cached order and kiosk flag, since the
 * default provider cannot pass constructor arguments.
 */
package com.zallevio.eatsters.common.activities.order_tracking

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zallevio.eatsters.common.model.order_history.OrderHistory

class OrderTrackingViewModelFactory(
    private val orderId: Int,
    var order: OrderHistory?,
    private val isKioskOrder: Boolean = false
) : ViewModelProvider.Factory {

    /**
     * The unchecked cast holds after the assignability test; any other class throws.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return if (modelClass.isAssignableFrom(OrderTrackingViewModel::class.java)) {
            OrderTrackingViewModel(
                orderId,
                order,
                isKioskOrder
            ) as T
        } else {
            throw IllegalArgumentException("ViewModel Not Found")
        }
    }
}
