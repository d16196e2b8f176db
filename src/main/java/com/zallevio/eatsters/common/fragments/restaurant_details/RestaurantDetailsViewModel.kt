/*
 * Loads one restaurant and its meals for a details screen, and turns each result into a view state
 * or a one-shot action result. Construction registers the instance with EventBus and starts the
 * restaurant fetch at once. onCleared unregisters it, so order-change and claim-reward events
 * arrive only between those two points. API observables are subscribed with SimpleObserver, and
 * every outcome goes out through postValue, which accepts calls from any thread. Order queries
 * read the shared OrderStateManager each time instead of keeping a copy.
 */
package com.zallevio.eatsters.common.fragments.restaurant_details

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.api.ApiException
import com.zallevio.eatsters.common.api.ApiPagedResponse
import com.zallevio.eatsters.common.api.ApiSimpleSuccesResponse
import com.zallevio.eatsters.common.api.SimpleObserver
import com.zallevio.eatsters.common.api.observeStringStatus
import com.zallevio.eatsters.common.api.observeT
import com.zallevio.eatsters.common.fragments.restaurants.ActionState
import com.zallevio.eatsters.common.helpers.UserHelper
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import com.zallevio.eatsters.common.model.Meal
import com.zallevio.eatsters.common.model.Restaurant
import com.zallevio.eatsters.common.util.ClaimRewardEvent
import com.zallevio.eatsters.common.util.OrderStateChanged
import com.zallevio.eatsters.common.util.SingleLiveEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RestaurantDetailsViewModel(
    val restaurantId: Int
) :
    ViewModel() {

    private val apiService = DependencyProvider.apiService()
    /**
     * Mutable only inside this class; restaurant() and meals() expose these two as read-only
     * LiveData.
     */
    private val viewState = MediatorLiveData<RestaurantViewState>()
    private val mealViewState = MediatorLiveData<RestaurantMealViewState>()
    val orderState = MutableLiveData<Boolean>()
    /**
     * Subscribe and claim-reward results use separate streams, so a Success or ServerError can be
     * matched to the action that caused it.
     */
    val subscribeActionState = SingleLiveEvent<ActionState>()
    val claimRewardActionState = SingleLiveEvent<ActionState>()
    val orderManager: OrderStateManager = OrderStateManager.shared

    init {
        // Registration happens here and is undone only in onCleared, so both event handlers stay
        // live for the whole life of the view model.
        EventBus.getDefault().register(this)
        load()
    }

    fun restaurant(): LiveData<RestaurantViewState> = viewState

    fun meals(): LiveData<RestaurantMealViewState> = mealViewState

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: OrderStateChanged) {
        // The value is always true, so it only signals that a change happened; the order details
        // stay in orderManager.
        orderState.postValue(true)
    }

    fun load() {
        // postValue keeps only the latest pending value, so a very fast result can replace Loading
        // before Loading is ever delivered.
        viewState.postValue(RestaurantViewState.Loading())
        apiService.getRestaurantById(restaurantId).observeT()
            .subscribe(object : SimpleObserver<Restaurant>() {
                override fun onApiException(e: ApiException) {
                    viewState.postValue(RestaurantViewState.Error(e.errorCode))
                }

                override fun onNext(response: Restaurant) {
                    viewState.postValue(RestaurantViewState.Fetched(response))
                }
            })
    }

    /**
     * The id comes from the parameter rather than the constructor, so this can act on a restaurant
     * other than the one shown.
     */
    fun handleSubscribeAction(restaurantId: Int, subscribe: Boolean) {
        (if (subscribe) {
            apiService.subscribe(restaurantId)
        } else {
            apiService.unsubscribe(restaurantId)
        })
            .observeStringStatus()
            .subscribe(object : SimpleObserver<ApiSimpleSuccesResponse>() {
                override fun onApiException(e: ApiException) {
                    subscribeActionState.postValue(ActionState.Error(e.errorCode))
                }

                override fun onNext(response: ApiSimpleSuccesResponse) {
                    // Only the exact string "success" counts as success; any other status becomes
                    // ServerError, while API exceptions become Error with their code.
                    if (response.status == "success") {
                        subscribeActionState.postValue(ActionState.Success)
                    } else {
                        subscribeActionState.postValue(ActionState.ServerError)
                    }
                }
            })
    }

    fun isUserLoggedIn(): Boolean {
        return UserHelper.isUserLoggedIn()
    }

    fun shouldShowIdentificationDialog(): Boolean {
        return orderManager.hasCovidSpecialBehaviour()
    }

    fun hasActiveOrder(restaurantId: Int): Boolean {
        // Both checks must pass: an active order for another restaurant, or a null
        // selectedRestaurant, gives false.
        return orderManager.hasActiveOrder() && orderManager.selectedRestaurant?.id == restaurantId
    }

    fun orderAmount(): Int {
        return orderManager.order?.amount ?: 0
    }

    override fun onCleared() {
        super.onCleared()
        // Without this, EventBus would keep a reference to the cleared instance and keep
        // delivering events to it.
        EventBus.getDefault().unregister(this)
    }

    fun reloadRestaurantMeals(restaurant: Restaurant) {
        // Filters by this restaurant's id, with an empty second list and the fixed arguments 1 and
        // 100; no Loading state is posted before the call.
        apiService.getRestaurantMeals(listOf(restaurant.id), listOf(), 1, 100)
            .observeT()
            .subscribe(object : SimpleObserver<ApiPagedResponse<List<Meal>>>() {
                override fun onApiException(e: ApiException) {
                    mealViewState.postValue(RestaurantMealViewState.Error(e.errorCode))
                }

                override fun onNext(response: ApiPagedResponse<List<Meal>>) {
                    // Null entries are dropped, so [m1, null, m2] becomes Fetched([m1, m2]). Null
                    // data becomes Error(-1), and an empty list is still Fetched.
                    val mappedMealArray = response.data?.mapNotNull { it }

                    if (mappedMealArray == null) {
                        mealViewState.postValue(RestaurantMealViewState.Error(-1))
                    } else {
                        mealViewState.postValue(RestaurantMealViewState.Fetched(mappedMealArray))
                    }
                }
            })
    }

    // Ahead of the nearby list's view model, which stays registered under this screen: one claim is sent.
    @Subscribe(threadMode = ThreadMode.POSTING, priority = 1)
    fun onMessageEvent(claimRewardEvent: ClaimRewardEvent) {
        // EventBus allows cancelling only from a POSTING-mode handler. Cancelling stops delivery
        // to lower-priority subscribers.
        EventBus.getDefault().cancelEventDelivery(claimRewardEvent)
        apiService.sendClaimReward(claimRewardEvent.restaurantId).observeStringStatus()
            .subscribe(object : SimpleObserver<ApiSimpleSuccesResponse>() {
                override fun onApiException(e: ApiException) {
                    // Unlike the subscribe action, API exceptions here map to ServerError, and the
                    // error code is discarded.
                    claimRewardActionState.postValue(ActionState.ServerError)
                }

                override fun onNext(response: ApiSimpleSuccesResponse) {
                    if (response.status == "success") {
                        // Refetches the restaurant before reporting Success, so viewState goes
                        // through Loading again.
                        load()
                        claimRewardActionState.postValue(ActionState.Success)
                    } else {
                        claimRewardActionState.postValue(ActionState.ServerError)
                    }
                }
            })
    }

    fun shouldShowPickupMethodAndTimeDialog(): Boolean {
        return orderManager.shouldShowPickupMethodAndTimesettings()
    }
}
