/*
 * Screen states: a fetched order, an error message to show, or still loading.
 */
package com.zallevio.eatsters.common.activities.order_tracking

import com.zallevio.eatsters.common.model.order_history.OrderHistory

sealed class OrderTrackingViewState {
    class Success(val order: OrderHistory) : OrderTrackingViewState()
    class Error(val error: String) : OrderTrackingViewState()
    object Loading : OrderTrackingViewState()
}
