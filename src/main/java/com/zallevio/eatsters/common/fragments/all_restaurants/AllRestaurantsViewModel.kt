/*
 * Holds the restaurant list for a screen, loading either all restaurants or one kiosk's
 * restaurants through use cases. Each load posts Loading and then the use case's result into one
 * MediatorLiveData. A load runs at construction, on a find-location event from EventBus, and when
 * the network returns after a failed or absent load. Subscribe outcomes go to a separate stream,
 * paired with the restaurant id. The EventBus registration made in init is removed in onCleared.
 */
package com.zallevio.eatsters.common.fragments.all_restaurants

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.viewModelScope
import com.zallevio.eatsters.common.events.ActionFindLocationEvent
import com.zallevio.eatsters.common.fragments.all_restaurants.use_cases.GetAllRestaurantsUseCase
import com.zallevio.eatsters.common.fragments.all_restaurants.use_cases.GetKioskRestaurantsUseCase
import com.zallevio.eatsters.common.fragments.base.BaseViewModel
import com.zallevio.eatsters.common.fragments.restaurants.ActionState
import com.zallevio.eatsters.common.util.SingleLiveEvent
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AllRestaurantsViewModel(
        val kioskId: String? = null,
        val getAllRestaurantsUseCase: GetAllRestaurantsUseCase,
        val getKioskRestaurantsUseCase: GetKioskRestaurantsUseCase,
        val subscribeRestaurantUseCase: SubscribeRestaurantUseCase
) : BaseViewModel() {

    /**
     * Exposed read-only through restaurants(); every load writes Loading here first, then the use
     * case result.
     */
    private val viewState: MediatorLiveData<AllRestaurantsViewState> = MediatorLiveData()
    /**
     * Carries the outcome of handleSubscribeAction together with the restaurant id it was for.
     */
    val subscribeActionState = SingleLiveEvent<Pair<ActionState, Int>>()

    init {
        // The first fetch starts as soon as the ViewModel is built; registering afterwards lets
        // later find-location events trigger new loads.
        load()
        EventBus.getDefault().register(this)
    }

    override fun newtorkStateChanged() {
        if (this.networkState.isOffline) return
        val value = viewState.value
        // Only reload if nothing has loaded yet or the last state is Error, so a reconnect keeps a
        // list that is loading or already shown.
        if (value == null || value.isError) {
            this.load()
        }
    }

    fun restaurants(): LiveData<AllRestaurantsViewState> {
        return viewState
    }

    private fun reloadAllData() {
        viewState.postValue(AllRestaurantsViewState.Loading())
        // The use case suspends inside viewModelScope, so the request is cancelled once the
        // ViewModel is cleared.
        viewModelScope.launch {
            viewState.postValue(getAllRestaurantsUseCase(GetAllRestaurantsUseCase.RequestValue()).result)
        }
    }

    // Without a kiosk all restaurants are shown, otherwise only the kiosk's ones
    fun load() {
        // kioskId is a val, so after this check it can be passed as a non-null String.
        if (kioskId == null) {
            reloadAllData()
            return
        }
        loadKiosk(kioskId)
    }

    private fun loadKiosk(kioskId: String) {
        viewState.postValue(AllRestaurantsViewState.Loading())
        viewModelScope.launch {
            viewState.postValue(
                    getKioskRestaurantsUseCase(GetKioskRestaurantsUseCase.RequestValue(kioskId))
                            .result
            )
        }
    }

    /**
     * For example, handleSubscribeAction(42, true) posts Pair(ActionState.Success, 42) when the
     * server replies with status "success".
     */
    fun handleSubscribeAction(restaurantId: Int, subscribe: Boolean) {
        viewModelScope.launch {
            subscribeActionState.postValue(
                    Pair(
                            subscribeRestaurantUseCase(
                                    SubscribeRestaurantUseCase.RequestValue(
                                            restaurantId,
                                            subscribe
                                    )
                            ).result,
                            restaurantId
                    )
            )
        }
    }

    /**
     * MAIN delivers the event on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFindLocationAction(event: ActionFindLocationEvent) {
        load()
    }

    override fun onCleared() {
        super.onCleared()
        // Removes the registration made in init, so EventBus stops delivering events to this
        // cleared ViewModel.
        EventBus.getDefault().unregister(this)
    }
}
