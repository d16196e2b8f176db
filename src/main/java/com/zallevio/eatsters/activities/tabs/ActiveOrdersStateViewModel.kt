/*
 * Holds the active-orders state for the tabs screen and decides when the order manager reloads it.
 * The manager pushes each new state through the listener callback into LiveData. Reloads are
 * triggered when the network returns after being offline, when a notification arrives and when an
 * order finishes, with both events coming through EventBus. Polling runs only between the owner's
 * onStart and onStop calls, and each registration made in init is undone in onCleared.
 */
package com.zallevio.eatsters.activities.tabs

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zallevio.eatsters.common.events.NotificationArrivedEvent
import com.zallevio.eatsters.common.events.OrderFinishedEvent
import com.zallevio.eatsters.common.util.INetworkState
import com.zallevio.eatsters.common.util.NetworkChangeListener
import com.zallevio.eatsters.managers.ActiveOrdersManager
import com.zallevio.eatsters.managers.ActiveOrdersManagerListener
import com.zallevio.eatsters.managers.ActiveOrdersState
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ActiveOrdersStateViewModel(
    val activeOrdersManager: ActiveOrdersManager,
    val networkState: INetworkState
) : ViewModel(), ActiveOrdersManagerListener, NetworkChangeListener {

    /**
     * Set to true by any offline report, so that only an offline-to-online change triggers a
     * refresh. An online report with no earlier offline report does nothing.
     */
    private var wasOffline: Boolean = false

    private var activeOrdersState = MutableLiveData<ActiveOrdersState>(ActiveOrdersState.Empty)

    init {
        activeOrdersManager.setListener(this)
        networkState.addListener(this)
        EventBus.getDefault().register(this)
    }

    override fun newtorkStateChanged() {
        // When internet goes online then load orders again
        if (networkState.isOnline) {
            if (wasOffline) {
                wasOffline = false
                activeOrdersManager.refresh()
            }
        } else {
            wasOffline = true
        }
    }

    fun onStart() {
        activeOrdersManager.startPolling()
    }

    fun onStop() {
        activeOrdersManager.stopPolling()
    }

    fun observeActiveOrdersState(): MutableLiveData<ActiveOrdersState> {
        return activeOrdersState
    }

    override fun onActiveOrdersStateChanged(state: ActiveOrdersState) {
        // postValue lets the manager report from any thread; observers receive the state on the
        // main thread.
        activeOrdersState.postValue(state)
    }

    /**
     * If we receive notification event then we should update active orders info
     */
    @Subscribe
    fun onMessageEvent(event: NotificationArrivedEvent) {
        activeOrdersManager.refresh()
    }

    /**
     * When an order finishes we should update active orders info
     */
    @Subscribe
    fun onMessageEvent(event: OrderFinishedEvent) {
        activeOrdersManager.refresh()
    }

    override fun onCleared() {
        super.onCleared()
        EventBus.getDefault().unregister(this)
        activeOrdersManager.removeListener(this)
        networkState.removeListener(this)
    }

}
