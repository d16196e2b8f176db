/*
 * Fetches the orders for one kiosk order id and exposes the outcome as OrdersViewState through
 * LiveData. Each load posts Loading, runs the request through runAsync and posts either Fetched or
 * Error. Reloads are also triggered by network recovery after an error and by
 * NotificationArrivedEvent, which is received through the default EventBus from construction until
 * onCleared.
 */
package com.zallevio.eatsters.common.fragments.orders

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.api.ApiKioskOrderResponse
import com.zallevio.eatsters.common.api.ApiService
import com.zallevio.eatsters.common.api.response.base.ApiErrorResponse
import com.zallevio.eatsters.common.api.response.base.ApiSuccesResponse
import com.zallevio.eatsters.common.events.NotificationArrivedEvent
import com.zallevio.eatsters.common.fragments.base.BaseViewModel
import com.zallevio.eatsters.common.model.order_history.OrderHistory
import com.zallevio.eatsters.common.util.runAsync
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class KioskOrdersViewModel : BaseViewModel() {

    private val apiService: ApiService = DependencyProvider.apiService()
    private val viewState: MediatorLiveData<OrdersViewState> = MediatorLiveData()
    /**
     * Read by the fragment to compute its page-size flag; reset to 1 by load and raised by
     * loadMore.
     */
    var page = 1
        private set
    private var orders: MutableList<OrderHistory> = mutableListOf()
    var kioskOrderId = 0

    init {
        EventBus.getDefault().register(this);
    }

    fun configure(kioskOrderId: Int) {
        this.kioskOrderId = kioskOrderId
        load()
    }

    override fun newtorkStateChanged() {
        if (networkState.isOffline) return
        // Reloads when the last state was an error or nothing has been posted yet, since null also
        // differs from false; a loading or fetched state is left alone.
        if (viewState.value?.isError != false) {
            load()
        }
    }

    fun orders(): LiveData<OrdersViewState> = viewState


    fun load() {
        // Loading with show = true is the only Loading state posted here; the fragment clears the
        // spinner itself on Fetched or Error.
        viewState.postValue(OrdersViewState.Loading(show = true))
        page = 1
        loadOrders(listOf())
    }

    fun loadMore() {
        page = page.inc()
        loadOrders(orders.toMutableList())
    }

    private fun loadOrders(oldOrders: List<OrderHistory>) {
        runAsync {
            // The request is built from kioskOrderId alone, and Fetched carries the response's
            // orders list as it is.
            val response = apiService.getKioskOrderDetails(kioskOrderId).executeCall()
            if (response is ApiSuccesResponse) {
                // postValue can be called from any thread, unlike setValue.
                viewState.postValue(OrdersViewState.Fetched(response.data.orders))
            } else if (response is ApiErrorResponse<ApiKioskOrderResponse>) {
                viewState.postValue(OrdersViewState.Error(response.errorCode))
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(notificationArrivedEvent: NotificationArrivedEvent) {
        load()
    }

    override fun onCleared() {
        super.onCleared()
        // Pairs with the registration in init, so a cleared view model stops receiving events.
        EventBus.getDefault().unregister(this)
    }


}
