/*
 * Keeps the state of a restaurant list screen and drives its loading. reloadRestaurants merges a
 * RestaurantRequest with the shared filter settings, runs a paged API call in a coroutine and
 * publishes Loading, Empty, Success or Error through restaurantsListState. Subscribe,
 * claim-reward, meal-deal and place-search actions use observers or the Places client. Each of
 * them ends either in a reload or in a one-shot SingleLiveEvent value. The view model registers
 * with the default EventBus on creation and must be cleared so it unregisters and cancels the
 * pending fetch.
 */
package com.zallevio.eatsters.fragments.restaurants

import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zallevio.eatsters.DependencyProvider
import com.zallevio.eatsters.common.api.ApiException
import com.zallevio.eatsters.common.api.ErrorHelper
import com.zallevio.eatsters.common.api.ApiPagedResponse
import com.zallevio.eatsters.common.api.ApiSimpleSuccesResponse
import com.zallevio.eatsters.common.api.EatsterApiService
import com.zallevio.eatsters.common.api.SimpleObserver
import com.zallevio.eatsters.common.api.observeStringStatus
import com.zallevio.eatsters.common.api.observeT
import com.zallevio.eatsters.common.api.requests.RestaurantRequest
import com.zallevio.eatsters.common.api.requests.asLocation
import com.zallevio.eatsters.common.api.requests.isOutDated
import com.zallevio.eatsters.common.api.response.base.ApiSuccesResponse
import com.zallevio.eatsters.common.api.utils.ApiCall
import com.zallevio.eatsters.common.events.MealDealEvent
import com.zallevio.eatsters.common.fragments.restaurants.ActionState
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import com.zallevio.eatsters.common.model.Restaurant
import com.zallevio.eatsters.common.model.SearchResult
import com.zallevio.eatsters.common.model.canAcceptOrders
import com.zallevio.eatsters.common.model.hasTrain
import com.zallevio.eatsters.common.model.updateMealPrices
import com.zallevio.eatsters.common.util.ClaimRewardEvent
import com.zallevio.eatsters.common.util.OrderStateChanged
import com.zallevio.eatsters.common.util.Preferences
import com.zallevio.eatsters.common.util.SingleLiveEvent
import com.zallevio.eatsters.common.view.SubscribeTextView
import com.zallevio.eatsters.fragments.restaurant_filter.FilterData
import com.zallevio.eatsters.fragments.restaurant_filter.SearchFilterManager
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlinx.coroutines.Job

class RestaurantsViewModel : ViewModel() {

    /// access to persistent data
    val preferences: Preferences = DependencyProvider.preferences()
    /**
     * The cast throws at construction if the provider returns a service of another type.
     */
    internal val apiService = DependencyProvider.apiService() as EatsterApiService
    /**
     * A shared instance, so filter changes made elsewhere are picked up by the next reload.
     */
    internal var searchFilterManager = SearchFilterManager.shared
    val orderManager = OrderStateManager.shared


    /**
     * Always set with postValue, because the fetch coroutine writes it off the main thread.
     */
    val restaurantsListState = MutableLiveData<RestaurantsListState>()
    /**
     * The restaurant id travels with the outcome so the observer knows which card the result
     * belongs to.
     */
    val subscribeActionState = SingleLiveEvent<Pair<ActionState, Int>>()
    val showRestaurantDetails = SingleLiveEvent<MealDealEvent>()
    val claimRewardActionState = SingleLiveEvent<ActionState>()
    /**
     * Typed Any because it carries both the message from relevantErrorMsg and whole ApiException
     * objects.
     */
    val errorMsgState = SingleLiveEvent<Any>()
    val msgState = SingleLiveEvent<ActionState>()
    /**
     * Only ever posted as true, once per OrderStateChanged event.
     */
    val orderState = MutableLiveData<Boolean>()

    /**
     * Ids of restaurants whose meals were already requested, used by reloadRestaurantMeals to skip
     * duplicates. It is cleared after every non-empty list load, so meals can be fetched again for
     * the new list.
     */
    val mealJobs = CopyOnWriteArrayList<Int>()
    private var actionName: String = ""
    /**
     * Written by startJob and read by finishJob; a later startJob overwrites it, so only the
     * latest action is timed.
     */
    var startTime: Long = 0

    /**
     * Restaurant requests
     */
    // Contains the data of the restaurant api request
    var request: RestaurantRequest? = null

    // Call for fetching the next restaurant request
    private var apiCall: ApiCall<ApiPagedResponse<List<Restaurant>>>? = null
    /**
     * Cancelled with apiCall before each new reload and in onCleared, so a superseded job stops at
     * its isActive checks instead of posting stale state.
     */
    private var fetchRestaurantJob: Job? = null
    /**
     * Read by reloadForMealDeal, and reset to null whenever a load ends empty or with an error.
     */
    private var mealDealEvent: MealDealEvent? = null
    var wasShowedBeforeMealCustomization = false

    fun getMealDealEvent(): MealDealEvent? {
        return mealDealEvent
    }

    fun setMealDealEvent(mealDealEvent: MealDealEvent?) {
        this.mealDealEvent = mealDealEvent
    }


    /**
     * Init
     */
    init {
        // Pairs with the unregister in onCleared; without it, the ClaimRewardEvent and
        // OrderStateChanged handlers below never run.
        EventBus.getDefault().register(this)
    }

    override fun onCleared() {
        super.onCleared()
        EventBus.getDefault().unregister(this)
        fetchRestaurantJob?.cancel()
        apiCall?.cancel()
    }


    /**
     * Two onMessageEvent overloads exist; EventBus picks the handler by the parameter type of the
     * posted event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(orderStateChanged: OrderStateChanged) {
        orderState.postValue(true)
    }


    // region RESTAURANT REQUEST
    fun getRestaurants(): List<Restaurant>? {
        // Yields null during Loading, Empty and Error, so callers do not see the previous list
        // while a reload runs.
        return when (val state = restaurantsListState.value) {
            is RestaurantsListState.Success -> state.restaurants
            else -> null
        }
    }

    /**
     * Calculate the distance in meters
     */
    private fun distance(request: RestaurantRequest, newRequest: RestaurantRequest): Float {
        // distanceTo on the two locations returns meters, which is what shouldReloadWithRequest
        // compares against 500.
        return request.asLocation().distanceTo(newRequest.asLocation())
    }

    fun startJob(action: String)
    {
        actionName = action
        startTime = System.currentTimeMillis()
    }

    private fun finishJob()
    {
        val endTime = System.currentTimeMillis()
        // The millisecond difference becomes seconds as a Double; for example, 2350 ms logs as
        // 2.35s.
        val totalTime = (endTime - startTime) / 1000.0

        Log.d("OperationTime:", "v3/restaurants?/action: $actionName, time $totalTime"+"s")
    }



    /**
     * restaurant request
     */

    private fun shouldReloadWithRequest(newRequest: RestaurantRequest): Boolean {
        // With no earlier request there is nothing to compare against, so the first call always
        // reloads.
        val request = request ?: return true
        return if (!request.isUserLocation || !newRequest.isUserLocation) {
            // one of the requests is not based on the user location
            true
        } else if (request.isOutDated()) {
            // the request is too old
            true
        } else if (distance(request, newRequest) > 500 /* value in meters*/) {
            // Example: for two fresh user-location requests 300 m apart the method returns false
            // and nothing reloads; at 600 m apart it reloads.
            true
        } else {
            false
        }
    }

    private fun getFilteredRestaurants(request: RestaurantRequest): ApiCall<ApiPagedResponse<List<Restaurant>>> {

        // Only one page of up to 100 restaurants is requested; no further pages are fetched here.
        return apiService.getFilteredRestaurants(
            lon = request.longitude,
            lat = request.latitude,
            address = request.address,
            radius = request.radius,
            pickupTypes = request.pickupTypes,
            categories = request.categories,
            perPage = 100,
            isUserLocation = request.isUserLocation,
            withSales = request.withSales
        )
    }

    /**
     * load new restaurant request
     */
    fun reloadRestaurants(
        request: RestaurantRequest,
        force: Boolean = false,
        resetFilters: Boolean = false
    ) {
        // force bypasses the distance and age check; it is used after a claimed reward, a filter
        // reset and a place search.
        if (!force) {
            if (!shouldReloadWithRequest(request)) {
                return
            }
        }
        if (resetFilters) {
            searchFilterManager.resetState()
        }
        // The active filters are written into the passed request object itself, so the stored
        // request and the one in the Success state carry them.
        request.categories = searchFilterManager.categories
        request.pickupTypes = searchFilterManager.activePickupTypes()
        request.withSales = searchFilterManager.salesFilter
        this.request = request

        // Posted before the call starts, so getRestaurants returns null until the call ends.
        restaurantsListState.postValue(RestaurantsListState.Loading)

        // cancel last call if not executed
        fetchRestaurantJob?.cancel()
        apiCall?.cancel()

        // Create new request
        val call = getFilteredRestaurants(request)
        apiCall = call
        // The job and its call are cancelled in onCleared; results go through postValue because
        // this runs off the main thread.
        fetchRestaurantJob = GlobalScope.launch {
            // The job may already be cancelled by a newer reload before it starts running.
            if (!this.isActive) return@launch

            // Force loading on background thread; the job's own call, not a newer one
            val response = call.executeCall()

            // Logs the elapsed time whatever the outcome, measured from the most recent startJob.
            finishJob()

            if (response is ApiSuccesResponse) {
                if (!this.isActive) return@launch

                val restaurants = response.data.data

                // An empty list gets its own Empty state, separate from Error.
                if (restaurants.isEmpty()) {
                    mealDealEvent = null
                    restaurantsListState.postValue(RestaurantsListState.Empty)
                } else {
                    // Passes true for saveOldPrice here, while updateWithNewPrices passes false.
                    setNewMealPrices(restaurants, true)
                    val newRestaurants =
                        restaurants.filter { it.canAcceptOrders() }.plus(restaurants.filter { !it.canAcceptOrders() })
                    restaurantsListState.postValue(
                        RestaurantsListState.Success(
                            newRestaurants,
                            request
                        )
                    )
                    mealJobs.clear()
                }
                // Stamped only on success, so a failed call leaves the earlier timestamp in place.
                request.lastTimeRequested = System.currentTimeMillis()
            } else if (this.isActive) {
                // An error or empty answer reports an error, with its message and HTTP code.
                errorMsgState.postValue(response.relevantErrorMsg())
                mealDealEvent = null
                restaurantsListState.postValue(RestaurantsListState.Error(response.code))
            }
        }
    }

    /**
     * load restaurant meals
     */
    fun reloadRestaurantMeals(restaurant: Restaurant) {
        // Skips restaurants whose meal load was already started since the last list load.
        if (mealJobs.contains(restaurant.id)) return

        // With categories selected, 20 items are requested instead of 10.
        val itemsShouldCount = if (searchFilterManager.categories.isNotEmpty()) 20 else 10
        GlobalScope.launch { loadRestaurantMeals(this@RestaurantsViewModel, restaurant, itemsShouldCount) }
        mealJobs.add(restaurant.id)
    }

    fun reloadForMealDeal() {
        mealDealEvent?.let {
            // The follow-up reload is not forced, so shouldReloadWithRequest still decides whether
            // to reload around the restaurant's coordinates.
            apiService.getRestaurantById(it.restaurantId).observeT()
                .subscribe(object : SimpleObserver<Restaurant>() {
                    override fun onNext(response: Restaurant) {
                        val newRequest: RestaurantRequest = RestaurantRequest(
                            response.latitude,
                            response.longitude,
                        )
                        reloadRestaurants(newRequest)
                    }

                    override fun onApiException(e: ApiException) {
                        errorMsgState.postValue(e)
                    }
                })
        }
    }
    // endregion

    // region SUBSCRIBE
    fun handleSubscribeAction(
        view: SubscribeTextView, progressBar: ProgressBar, restaurant: Restaurant, subscribe: Boolean
    ) {
        // Subscribe and unsubscribe share one observer; only the endpoint differs.
        val subscribeActionObserver = if (subscribe) {
            apiService.subscribe(restaurant.id)
        } else {
            apiService.unsubscribe(restaurant.id)
        }.observeStringStatus()

        subscribeActionObserver.subscribe(object : SimpleObserver<ApiSimpleSuccesResponse>() {
            override fun onNext(response: ApiSimpleSuccesResponse) {
                // Only the exact status "success" counts; any other status is reported as
                // ServerError.
                if (response.status == "success") {
                    // The view may be detached by the time the response arrives, so it is only
                    // updated while attached.
                    if (view.isAttachedToWindow) {
                        view.init(
                            subscribe,
                            false,
                            restaurant.followersCount > 0 && !subscribe,
                            true,
                            restaurant.followersCount
                        )
                    }

                    subscribeActionState.postValue(ActionState.Success to restaurant.id)
                } else {
                    // On this path the view keeps its old state, and only the visibility reset
                    // below is applied.
                    subscribeActionState.postValue(ActionState.ServerError to restaurant.id)
                }
                if (view.isAttachedToWindow) {
                    view.visibility = View.VISIBLE
                    progressBar.visibility = View.INVISIBLE
                }
            }

            override fun onApiException(e: ApiException) {
                subscribeActionState.postValue(
                    ActionState.Error(e.errorCode) to restaurant.id
                )
                if (view.isAttachedToWindow) {
                    view.visibility = View.VISIBLE
                    progressBar.visibility = View.INVISIBLE
                }
            }
        })
    }
    // endregion

    // region CLAIM BONUS
    @Suppress("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(claimRewardEvent: ClaimRewardEvent) {

        // Claims the reward for the restaurant named in the event, not the one held in request.
        val apiCall = apiService.sendClaimReward(claimRewardEvent.restaurantId)

        apiCall.observeStringStatus().subscribe(object : SimpleObserver<ApiSimpleSuccesResponse>() {
            override fun onNext(response: ApiSimpleSuccesResponse) {
                if (response.status == "success") {
                    // Forced: reusing the same request gives a distance of 0, which alone would
                    // skip the reload and leave the claimed reward on the card.
                    request?.let { reloadRestaurants(it, force = true) }
                    // Success is posted as soon as the reload is started, not when it finishes.
                    claimRewardActionState.postValue(ActionState.Success)
                } else {
                    claimRewardActionState.postValue(ActionState.ServerError)
                }
            }

            override fun onApiException(e: ApiException) {
                claimRewardActionState.postValue(ActionState.ServerError)
            }
        })
    }
    // endregion

    // region MEAL PRICES
    /**
     * set all meal prices
     */
    internal fun updateWithNewPrices(restaurants: List<Restaurant>, discount: Float) {
        // Saved first because setNewMealPrices reads the discount back from preferences.
        preferences.discount = discount
        setNewMealPrices(restaurants, false)
    }

    /**
     * set prices for the current restaurants
     */
    private fun setNewMealPrices(restaurants: List<Restaurant>, saveOldPrice: Boolean) {
        // Changes the given restaurants in place and posts no new list state.
        restaurants.forEach {
            it.updateMealPrices(saveOldPrice, preferences.discount)
        }
    }
    // endregion

    // region OTHER

    fun isUserLoggedIn(): Boolean {
        return preferences.getUser() != null
    }

    fun hasActiveOrder(ids: List<Int>): Boolean {
        val order = orderManager.order ?: return false
        // An order counts only if it has meals and its restaurant is among the given ids.
        return order.meals.isNotEmpty() && ids.contains(order.restaurant.id)
    }

    fun orderAmount(): Int {
        val order = orderManager.order ?: return 0
        return order.amount
    }

    fun shouldShowIdentificationDialog(): Boolean {
        return orderManager.hasCovidSpecialBehaviour()
    }

    fun validateOrderState() {
        orderManager.validateOrderState()
    }

    // endregion

    // region SEARCH QUERY

    /// filter

    fun resetFilters() {
        startJob("resetFilters")
        searchFilterManager.resetState()
        // Falls back to the filter manager's stored request when none was sent yet. Both flags are
        // true, so resetState runs again inside reloadRestaurants.
        reloadRestaurants(request ?: searchFilterManager.restaurantRequest, true,true)
    }

    fun activeFilters(): List<FilterData> {
        return searchFilterManager.filterItems
    }

    fun updateSearchFilters() {
        if(request != null)
        {
            // Copies the current request into the filter manager and sets filterRadius to 5 on
            // every call.
            searchFilterManager.restaurantRequest = request!!
            searchFilterManager.filterRadius = 5
        }
    }

    /**
     * handle search place action
     */
    fun handleSearchPlaceAction(result: SearchResult) {

        startJob("handleSearchPlaceAction")

        /**
         * Specify the fields to return.
         */
        val placeFields = listOf(
            Place.Field.ID,
            Place.Field.NAME,
            Place.Field.LAT_LNG
        )

        // Construct a request object, passing the place ID and fields list.
        val request = FetchPlaceRequest.newInstance(result.id, placeFields)
        DependencyProvider.placesClient().fetchPlace(request)
            .addOnSuccessListener { response: FetchPlaceResponse ->
                val place: Place = response.place
                // Coordinates stay nullable when the place has no latLng. The reload is forced so
                // that a chosen place reloads even within 500 m of the previous one.
                reloadRestaurants(RestaurantRequest(place.latLng?.latitude,place.latLng?.longitude , result.name),true)
            }.addOnFailureListener { exception: Exception ->
                exception.printStackTrace()
                // The failure is converted by ErrorHelper and shown through the same error event
                // that API failures use.
                errorMsgState.postValue(ErrorHelper.getApiExeption(exception))
            }
    }

    /**
     * handle search restaurant and meal action
     */
    fun handleSearchRestaurantAndMealAction(mealDealEvent: MealDealEvent) {
        // Only forwards the event; it does not store it in mealDealEvent.
        showRestaurantDetails.postValue(mealDealEvent)
    }
    // endregion

    fun shouldShowOrderOnTrainDialogBeforeMealCustomization(): Int? {
        val order = orderManager.order
        order?.let {
            // Returns the order's restaurant id only when the restaurant hasTrain and both the
            // place and vagon numbers are negative.
            if (it.restaurant.hasTrain() && (orderManager.placeNumber() < 0 && orderManager.vagonNumber() < 0)) {
                return it.restaurant.id
            }
        }

        // Null when there is no order or the condition above fails.
        return null
    }

    fun shouldShowPickupMethodAndTimeDialog(): Boolean {
        return orderManager.shouldShowPickupMethodAndTimesettings()
    }
}
