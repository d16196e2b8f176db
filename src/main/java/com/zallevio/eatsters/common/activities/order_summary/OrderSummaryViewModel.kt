/*
 * Holds the summary screen's state as LiveData. An order passed in is published as Success at
 * once; otherwise Loading is posted and the order is fetched by id. The fetch posts Success with
 * the returned data, or Error with the returned message.
 */
package com.zallevio.eatsters.common.activities.order_summary

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.model.order_history.OrderHistory

class OrderSummaryViewModel(
    val orderId: Int,
    var order: OrderHistory?,
    val isKioskOrder: Boolean,
) : ViewModel() {
    private val viewState = MutableLiveData<OrderSummaryViewState>()
    private val apiService = DependencyProvider.apiService()

    init {
        order?.let {
            // LiveData keeps the latest value, so the activity still receives this state when it
            // starts observing after construction.
            viewState.postValue(OrderSummaryViewState.Success(it))
        } ?: kotlin.run {
            viewState.postValue(OrderSummaryViewState.Loading)
            fetchOrder()
        }
    }

    fun viewState(): LiveData<OrderSummaryViewState> {
        return viewState
    }

    private fun fetchOrder() {
        apiService.getOrderDetails(orderId).enqueueCall(
            {
                viewState.postValue(OrderSummaryViewState.Success(it.data))
            },
            {
                viewState.postValue(OrderSummaryViewState.Error(it.errorMsg))
            },
        )
    }

}
