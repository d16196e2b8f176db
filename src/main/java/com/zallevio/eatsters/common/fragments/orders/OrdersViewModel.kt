package com.zallevio.eatsters.common.fragments.orders

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.api.ApiException
import com.zallevio.eatsters.common.api.ApiPagedResponse
import com.zallevio.eatsters.common.api.RxHelper
import com.zallevio.eatsters.common.api.SimpleObserver
import com.zallevio.eatsters.common.api.response.base.ApiSuccesResponse
import com.zallevio.eatsters.common.events.NotificationArrivedEvent
import com.zallevio.eatsters.common.fragments.base.BaseViewModel
import com.zallevio.eatsters.common.model.order_history.OrderHistory
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Pages through the user's orders 30 at a time and reloads on notifications or reconnect.
 */
class OrdersViewModel : BaseViewModel() {

    private val apiService = DependencyProvider.apiService()
    private val viewState = MediatorLiveData<OrdersViewState>()
    var page: Int = 1
        private set
    private var orders: List<OrderHistory> = ArrayList()

    init {
        // Stays registered until onCleared.
        EventBus.getDefault().register(this)
        load()
    }

    override fun newtorkStateChanged() {
        if (networkState.isOffline) return
        
        // If we have error watch for net connected and load
        if (viewState.value == null || viewState.value!!.isError) {
            load()
        } 
    }

    fun orders(): LiveData<OrdersViewState> {
        return viewState
    }

    fun load() {
        viewState.postValue(OrdersViewState.Loading(true))
        // Resetting the page and starting from an empty list makes a refresh replace the list.
        page = 1
        loadOrders(ArrayList())
    }

    fun loadMore() {
        page += 1
        // Appends to a copy, so the list already posted stays unchanged.
        loadOrders(orders.toMutableList())
    }
    
    private fun loadOrders(oldOrders: MutableList<OrderHistory>) {
        val requestedPage = page
        RxHelper.observeT(apiService.getMyOrders(page, 30)).subscribe(object : SimpleObserver<ApiPagedResponse<List<OrderHistory>>>() {
            override fun onNext(response: ApiPagedResponse<List<OrderHistory>>) {
                // An answer for a page the list no longer stands at is dropped: a later page asked for
                // before a refresh reset the pages, or a first page that lands after the next was asked for.
                if (requestedPage != page) return
                oldOrders.addAll(response.data)
                orders = oldOrders
                // postValue accepts values from any thread.
                viewState.postValue(OrdersViewState.Fetched(oldOrders))
            }

            override fun onApiException(e: ApiException) {
                // The next loadMore asks for the failed page again.
                if (requestedPage > 1 && requestedPage == page) page -= 1
                viewState.postValue(OrdersViewState.Error(e.errorCode))
            }
        })
    }

    fun reloadOrdersIfNeed() {
        GlobalScope.launch {
            // Are are any new orders or updated orders? Check the API
            val lastUpdate = orders.firstOrNull()?.updatedAt
            // A failed or non-success response leaves the list as it is.
            val result = apiService.userOrders(1, 1).executeCall() as? ApiSuccesResponse ?: return@launch

            val newest = result.data.data.getOrNull(0) ?: return@launch
            val cachedDate = newest.updatedAt?.time ?: 0L

            if (cachedDate > (lastUpdate?.time ?: 0L)) {
                load()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(message: NotificationArrivedEvent) {
        load()
    }

    override fun onCleared() {
        super.onCleared()
        EventBus.getDefault().unregister(this)
    }
}
