/*
 * Lists the states the summary screen reacts to: loading, a loaded order, an error with a message,
 * and a fetch failure with no message.
 */
package com.zallevio.eatsters.common.activities.order_summary

import com.zallevio.eatsters.common.model.order_history.OrderHistory

sealed class OrderSummaryViewState {
    class Success(val order: OrderHistory) : OrderSummaryViewState()
    object Loading : OrderSummaryViewState()
    object FailedToFetchError : OrderSummaryViewState()
    class Error(val error: String) : OrderSummaryViewState()
}
