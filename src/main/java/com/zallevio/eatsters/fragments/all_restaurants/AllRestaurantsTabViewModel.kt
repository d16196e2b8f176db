package com.zallevio.eatsters.fragments.all_restaurants

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zallevio.eatsters.common.api.requests.RestaurantRequest
import com.zallevio.eatsters.common.api.requests.asLocation
import com.zallevio.eatsters.common.api.requests.isOutDated
import com.zallevio.eatsters.common.events.ActionFindLocationEvent
import com.zallevio.eatsters.common.fragments.all_restaurants.AllRestaurantsViewState
import com.zallevio.eatsters.common.fragments.all_restaurants.SubscribeRestaurantUseCase
import com.zallevio.eatsters.common.fragments.base.BaseViewModel
import com.zallevio.eatsters.common.fragments.restaurants.ActionState
import com.zallevio.eatsters.common.fragments.restaurants.LastUserLocationProvider
import com.zallevio.eatsters.common.model.SearchResult
import com.zallevio.eatsters.common.util.SingleLiveEvent
import com.zallevio.eatsters.fragments.all_restaurants.use_cases.GetFilteredRestaurantsUseCase
import com.zallevio.eatsters.fragments.restaurant_filter.FilterData
import com.zallevio.eatsters.fragments.restaurant_filter.SearchFilterManager
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Filtered restaurant list of the all-restaurants tab: loads around the user's location, or around
 * a searched place, with the filters of the shared SearchFilterManager.
 */
class AllRestaurantsTabViewModel(
    private val getFilteredRestaurantsUseCase: GetFilteredRestaurantsUseCase,
    private val subscribeRestaurantUseCase: SubscribeRestaurantUseCase,
    private val searchFilterManager: SearchFilterManager,
    private val locationProvider: LastUserLocationProvider,
    private val placesClient: PlacesClient
) : BaseViewModel() {

    private val viewState: MediatorLiveData<AllRestaurantsViewState> = MediatorLiveData()
    val subscribeActionState = SingleLiveEvent<Pair<ActionState, Int>>()
    val filterDataState = MutableLiveData<List<FilterData>>()

    // Contains the data of the last restaurant request
    var request: RestaurantRequest? = null

    private var fetchRestaurantsJob: Job? = null

    /**
     * Registration is paired with the unregister in onCleared.
     */
    init {
        reload(false)
        EventBus.getDefault().register(this)
    }

    /**
     * Reloads when back online if nothing has loaded yet or the last load failed.
     */
    override fun newtorkStateChanged() {
        if (this.networkState.isOffline) return
        val value = viewState.value
        if (value == null || value.isError) {
            request?.let { reloadRestaurants(it, true) } ?: reload(true)
        }
    }

    fun restaurants(): LiveData<AllRestaurantsViewState> {
        return viewState
    }

    /**
     * Loads around the user's last known location (or the default one).
     */
    fun reload(force: Boolean) {
        val location = locationProvider.lastOrDefLocations()
        reloadRestaurants(RestaurantRequest(location.lat, location.lon, isUserLocation = true), force)
    }

    private fun shouldReloadWithRequest(newRequest: RestaurantRequest): Boolean {
        val request = request ?: return true
        return if (!request.isUserLocation || !newRequest.isUserLocation) {
            // one of the requests is not based on the user location
            true
        } else if (request.isOutDated()) {
            true
        } else {
            request.asLocation().distanceTo(newRequest.asLocation()) > 500 /* value in meters*/
        }
    }

    fun reloadRestaurants(request: RestaurantRequest, force: Boolean) {
        if (!force && !shouldReloadWithRequest(request)) {
            return
        }
        // The applied filters go into the request before it is stored.
        request.categories = searchFilterManager.categories
        request.pickupTypes = searchFilterManager.activePickupTypes()
        request.withSales = searchFilterManager.salesFilter
        this.request = request

        viewState.postValue(AllRestaurantsViewState.Loading())

        // A newer request replaces a running one, so an older result can't overwrite it.
        fetchRestaurantsJob?.cancel()
        fetchRestaurantsJob = viewModelScope.launch {
            val result = getFilteredRestaurantsUseCase(GetFilteredRestaurantsUseCase.RequestValue(request)).result
            if (result is AllRestaurantsViewState.Success) {
                request.lastTimeRequested = System.currentTimeMillis()
            }
            viewState.postValue(result)
        }
    }

    // region FILTERS

    /**
     * Clears the filters only; the caller reloads the last request.
     */
    fun resetFilters() {
        searchFilterManager.resetState()
    }

    fun updateSearchFilters() {
        request?.let {
            searchFilterManager.restaurantRequest = it
            searchFilterManager.filterRadius = 5
        }
    }

    fun updateFilterDataState() {
        filterDataState.postValue(searchFilterManager.filterItems.toList())
    }

    // endregion

    /**
     * Reloads the list around the searched place.
     */
    fun handleSearchPlaceAction(result: SearchResult) {
        val placeFields = listOf(
            Place.Field.ID,
            Place.Field.NAME,
            Place.Field.LAT_LNG
        )

        val request = FetchPlaceRequest.newInstance(result.id, placeFields)
        placesClient.fetchPlace(request)
            .addOnSuccessListener { response: FetchPlaceResponse ->
                val place: Place = response.place
                reloadRestaurants(RestaurantRequest(place.latLng?.latitude, place.latLng?.longitude, result.name), true)
            }.addOnFailureListener { exception: Exception ->
                exception.printStackTrace()
            }
    }

    fun handleSubscribeAction(restaurantId: Int, subscribe: Boolean) {
        viewModelScope.launch {
            // The restaurant id goes with the result so the observer can tell which restaurant the
            // outcome belongs to.
            subscribeActionState.postValue(
                Pair(
                    subscribeRestaurantUseCase(SubscribeRestaurantUseCase.RequestValue(restaurantId, subscribe)).result,
                    restaurantId
                )
            )
        }
    }

    /**
     * A new current location reloads the list when it moved far enough or the list is old.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFindLocationAction(event: ActionFindLocationEvent) {
        reloadRestaurants(RestaurantRequest(event.latitude, event.longitude, isUserLocation = true), false)
    }

    override fun onCleared() {
        super.onCleared()
        EventBus.getDefault().unregister(this)
    }
}
