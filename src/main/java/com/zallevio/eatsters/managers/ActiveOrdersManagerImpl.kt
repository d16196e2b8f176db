/*
 * Polls the user's orders, keeps the active ones and reports them to one listener, rotating the
 * list so a different order leads on each call. Once startPolling runs, a TimerExecutor calls
 * updateActiveOrdersState repeatedly. Each call either fetches from apiService or reuses
 * lastDeliveredOrders, depending on a countdown. Both paths end in updateOrders, which either
 * posts an EventBus event or sends an Empty or Orders state to the listener.
 */
package com.zallevio.eatsters.managers

import com.zallevio.eatsters.common.api.ApiPagedResponse
import com.zallevio.eatsters.common.api.EatsterApiService
import com.zallevio.eatsters.common.api.response.base.ApiSuccesResponse
import com.zallevio.eatsters.common.model.order_history.OrderHistory
import com.zallevio.eatsters.common.util.TimerExecutor
import com.zallevio.eatsters.common.util.runAsync
import org.greenrobot.eventbus.EventBus

class ActiveOrdersManagerImpl(val apiService: EatsterApiService) : ActiveOrdersManager {
    /**
     * Built on the first call to startPolling or stopPolling; each tick only runs
     * updateActiveOrdersState.
     */
    private val timer by lazy {
        TimerExecutor({
            updateActiveOrdersState()
        }, 5 * 1000)
    }

    private var listener: ActiveOrdersManagerListener? = null


    private var lastDeliveredOrders: List<OrderHistory> = ArrayList()


    private var lastShowedOrder: OrderHistory? = null
    /**
     * Calls left before the next server fetch; zero forces a fetch. A fetch sets it to the
     * threshold, so with 12 there are 12 cached calls between fetches, and the 14th call fetches
     * again.
     */
    private var fetchFromServerCounter = 0
    private var fetchFromServerThreshhold = 12


    override fun refresh() {
        fetchFromServerCounter = 0
        updateActiveOrdersState()
    }

    override fun setListener(listener: ActiveOrdersManagerListener) {
        this.listener = listener
    }

    override fun removeListener(listener: ActiveOrdersManagerListener) {
        this.listener = null
    }

    override fun startPolling() {
        timer.start()
    }

    override fun stopPolling() {
        timer.stop()
    }

    internal fun updateActiveOrdersState() {
        runAsync {
            if(fetchFromServerCounter <= 0) {
                fetchFromServerCounter = fetchFromServerThreshhold
                val response = apiService.userOrders(1, 10).executeCall()

                when(response) {
                    is ApiSuccesResponse -> {
                        val orders = response.data.data
                            .filter { it.isActive() }

                        // Takes effect only from the next fetch, because the countdown was already
                        // set before the request.
                        fetchFromServerThreshhold = if (orders.isEmpty()) 36 else 12
                        updateOrders(orders.toMutableList(), true)
                    }

                    else -> {
                        // On failure the countdown stays at the threshold, so the cached list is
                        // reused until it runs out.
                        updateOrders(lastDeliveredOrders)
                    }
                }
            } else {
                updateOrders(lastDeliveredOrders)
                fetchFromServerCounter -= 1
            }
        }
    }

    private fun notifyListeners(state: ActiveOrdersState) {
        listener?.onActiveOrdersStateChanged(state)
    }


    // method to update using list of orders.
    private fun updateOrders(orders: List<OrderHistory>, fromServer: Boolean = false) {
        // A single order with the same id as the single cached one goes out only as an EventBus
        // event, and the listener is not called, even on cached calls.
        if (orders.size == 1 && lastDeliveredOrders.size == 1 && orders.first().id == lastDeliveredOrders.first().id) {
            EventBus.getDefault().post(UpdateOrderBuble(orders.first()))
            lastDeliveredOrders = orders
            lastShowedOrder = lastDeliveredOrders.first()
            return
        }

        if(fromServer && orders.isNotEmpty()) {
            // check if last delivered orders contains currently displayed front order
            val currentDisplayedOrderIds = lastDeliveredOrders.map { it.id }
            if(!currentDisplayedOrderIds.contains(orders.first().id)) {
                // hence display new order form "orders" at 0 position
                lastShowedOrder = null
            }
        }

        lastDeliveredOrders = orders

        lastShowedOrder?.let {
            lastDeliveredOrders = updateOrdersList(orders, it.id)
        }

        lastShowedOrder = lastDeliveredOrders.firstOrNull()

        if(lastDeliveredOrders.isEmpty()) {
            notifyListeners(ActiveOrdersState.Empty)
        } else {
            notifyListeners(ActiveOrdersState.Orders(lastDeliveredOrders))
        }
    }

    /**
     * For example, [A, B, C, D] with B's id gives [C, D] followed by [A, B], that is [C, D, A, B];
     * an id not in the list returns it unchanged.
     */
    private fun updateOrdersList(orders: List<OrderHistory>, lastOrderId: Int): List<OrderHistory> {
        val lastOrderIndex = orders.indexOfFirst { it.id == lastOrderId }

        if(lastOrderIndex == -1) {
            return orders
        }

        val updatedOrders = mutableListOf<OrderHistory>()
        updatedOrders.addAll(orders.takeLast(orders.size - (lastOrderIndex + 1)))
        updatedOrders.addAll(orders.take((lastOrderIndex + 1)))
        return updatedOrders
    }
}
