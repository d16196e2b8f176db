/*
 * Loads one order's details from the API and publishes them as Loading, Success or Error view
 * states. It also sends drive-in requests and reports their outcome once through a single-event
 * LiveData. Refetches happen on demand from the activity's poller and whenever a notification
 * event arrives on the EventBus.
 */
package com.zallevio.eatsters.common.activities.order_tracking

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.fragments.restaurants.ActionState
import com.zallevio.eatsters.common.events.NotificationArrivedEvent
import com.zallevio.eatsters.common.model.order_history.OrderHistory
import com.zallevio.eatsters.common.util.SingleLiveEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class OrderTrackingViewModel(
    val orderId: Int,
    var order: OrderHistory?,
    val isKioskOrder: Boolean
) : ViewModel() {

    private val viewState = MutableLiveData<OrderTrackingViewState>()

    private val apiService = DependencyProvider.apiService()

    val driveInActionState = SingleLiveEvent<ActionState>()

    /**
     * The registration here must be matched by the unregister in onCleared. A cached order is
     * shown at once; otherwise Loading is posted and a fetch starts.
     */
    init {
        EventBus.getDefault().register(this)
        order?.let {
            viewState.postValue(OrderTrackingViewState.Success(it))
        } ?: run {
            viewState.postValue(OrderTrackingViewState.Loading)
            fetchOrder()
        }
    }

    fun viewState(): LiveData<OrderTrackingViewState> = viewState

    fun fetchOrder() {
        // An id of 0 means none was supplied, so no request is made and the state stays unchanged.
        if (orderId != 0)
            apiService.getOrderDetails(orderId).enqueueCall({ response ->
                viewState.postValue(OrderTrackingViewState.Success(response.data))
            }, { error ->
                viewState.postValue(
                    OrderTrackingViewState.Error(error.errorMsg)
                )
            })
    }

    fun handleDriveInAction(orderId: Int) {
        apiService.driveIn(orderId).enqueueCall({
            driveInActionState.postValue(ActionState.Success)
        }, { error ->
            driveInActionState.postValue(ActionState.Error(error.code))
        })
    }

    /**
     * Any arriving notification triggers a refetch, whichever order it concerns.
     */
    @Subscribe
    fun onMessageEvent(notificationArrivedEvent: NotificationArrivedEvent) {
        fetchOrder()
    }

    override fun onCleared() {
        super.onCleared()
        EventBus.getDefault().unregister(this)
    }
}
