/*
 * Bridges app-wide EventBus events, location updates and review prompts into LiveData that the tab
 * screens observe. The view model subscribes itself to the default EventBus when it is created and
 * unsubscribes in onCleared. Each subscribed event is reposted with postValue into a
 * SingleLiveEvent. While location listening is active, each location fix from the shared
 * LocationProvider is rebroadcast on the EventBus as an ActionFindLocationEvent. A finished order
 * may trigger the in-app rate prompt, and each resume checks in the background for an order
 * awaiting review.
 */
package com.zallevio.eatsters.fragments

import android.location.Location
import android.os.Build
import android.os.Bundle

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.zallevio.eatsters.DependencyProvider
import com.zallevio.eatsters.common.events.ActionFindLocationEvent
import com.zallevio.eatsters.common.events.AddMorePortionEvent
import com.zallevio.eatsters.common.events.MealDealEvent
import com.zallevio.eatsters.common.events.OrderFinishedEvent
import com.zallevio.eatsters.common.events.SwitchTabEvent
import com.zallevio.eatsters.common.fragments.restaurants.LocationProvider
import com.zallevio.eatsters.common.fragments.restaurants.LocationProviderListener
import com.zallevio.eatsters.common.helpers.UserHelper
import com.zallevio.eatsters.common.model.OrderReviewInfo
import com.zallevio.eatsters.common.model.SearchResult
import com.zallevio.eatsters.common.model.SearchType
import com.zallevio.eatsters.common.util.SingleLiveEvent
import com.zallevio.eatsters.common.util.runAsync
import com.google.android.play.core.review.ReviewManagerFactory

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TabsViewModel : ViewModel(), LocationProviderListener {

    private val locationProvider = LocationProvider.shared
    var reviewManager  = DependencyProvider.appReviewManager()
    val orderReviewManager = DependencyProvider.orderReviewManager()
    var mealDealEvent = SingleLiveEvent<MealDealEvent>()
    val searchAction = MutableLiveData<SearchResult>()
    var restaurantFilterApplyAction = MutableLiveData<Boolean>()
    var locationPermissionChanged = SingleLiveEvent<Pair<Array<String>, IntArray>>()
    var cameraPermissionChanged = SingleLiveEvent<Pair<Array<String>, IntArray>>()
    var addMorePortionsAction = SingleLiveEvent<AddMorePortionEvent>()
    var showRateUsAction = SingleLiveEvent<ReviewAction>()
    var showOrderReviewAction = SingleLiveEvent<OrderReviewInfo>()
    var switchTabEvent = SingleLiveEvent<SwitchTabEvent>()
    var eventBus = EventBus.getDefault()
    var outState: Bundle? = null


    init {
        reviewManager.handleNewLaunchEvent()
        eventBus.register(this)
    }

    fun startListenForCurrentLocation() {
        locationProvider.startListenCurrrentLocation(this)
    }

    fun stopListenForCurrentLocation() {
        locationProvider.stopListenCurrentLocation(this)
    }

    /**
     * The lookup runs inside runAsync, so the result is delivered with postValue; when
     * getOrderInfoForReview returns null, nothing is posted.
     */
    fun handleOnResume() {
        runAsync {
            orderReviewManager.getOrderInfoForReview()?.let {
                showOrderReviewAction.postValue(it)
            }
        }
    }

    fun updateMealDealEvent(event: MealDealEvent) {
        mealDealEvent.postValue(event)
    }

    fun isUserLoggedIn() = UserHelper.isUserLoggedIn()

    /**
     * Only a PLACE search stops location updates; every other search type leaves listening
     * unchanged.
     */
    fun updateSearchction(searchResult: SearchResult) {
        if (searchResult.searchType() == SearchType.PLACE) {
            stopListenForCurrentLocation()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(addMorePortionsEvent: AddMorePortionEvent) {
        addMorePortionsAction.postValue(addMorePortionsEvent)
    }

    override fun onCleared() {
        eventBus.unregister(this)
        super.onCleared()
    }

    /**
     * The finished order is recorded before shouldShowReviewDialog is called, so the decision sees
     * the manager's state after this order.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: OrderFinishedEvent) {
        reviewManager.handleOrderFinishedEvent()
        if (reviewManager.shouldShowReviewDialog()) {
            hanleShowRateUsAction()
        }
    }

    /**
     * On API 21 and above the Play review flow is requested, and only a successful request posts
     * GoogleReview with the returned ReviewInfo; a failed request posts nothing. Older devices get
     * the Custom prompt immediately.
     */
    fun hanleShowRateUsAction() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val manager = ReviewManagerFactory.create(DependencyProvider.appContext())
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    showRateUsAction.postValue(ReviewAction.GoogleReview(task.result))
                }
            }
        }
        else {
            showRateUsAction.postValue(ReviewAction.Custom)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSwitchTabEvent(event: SwitchTabEvent) {
        switchTabEvent.postValue(event)
    }

    /**
     * Longitude is passed first and latitude second, and the event goes to the default bus.
     */
    override fun currentLocationChanged(location: Location) {
        EventBus.getDefault().post(ActionFindLocationEvent(location.longitude, location.latitude))
    }

}
