/*
 * Loads one page's full meal and its related meals, and publishes the results as LiveData states
 * for MealCustomizationFragment. It also passes network recovery and EventBus scroll requests on
 * as single-delivery events. It registers on the default EventBus when created and unregisters in
 * onCleared, so the bus stops reaching it once it is cleared. Results are sent with postValue,
 * which works from any thread. When several values are posted before the main thread runs, only
 * the last one is delivered.
 */
package com.zallevio.eatsters.common.fragments.meal_customization

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.api.ApiException
import com.zallevio.eatsters.common.api.ApiPagedResponse
import com.zallevio.eatsters.common.api.ApiService
import com.zallevio.eatsters.common.api.RxHelper
import com.zallevio.eatsters.common.api.SimpleObserver
import com.zallevio.eatsters.common.events.OrderItemScrollToRequired
import com.zallevio.eatsters.common.fragments.base.BaseViewModel
import com.zallevio.eatsters.common.model.Meal
import com.zallevio.eatsters.common.util.SingleLiveEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MealCustomizationMealViewModel : BaseViewModel() {

    private val apiService: ApiService = DependencyProvider.apiService()
    /**
     * MediatorLiveData used as a plain settable source; only this class posts to it.
     */
    private val viewState = MediatorLiveData<MealCustomizationFragmentViewState>()
    private val relatedMealsViewState = MediatorLiveData<MealCustomizationFragmentRelatedMealsViewState>()
    var networkChanged = SingleLiveEvent<Boolean>()
    val scrollToRequired = SingleLiveEvent<OrderItemScrollToRequired>()

    init {
        EventBus.getDefault().register(this)
    }

    /**
     * Emits only when the network state is not offline, so observers see recovery and never going
     * offline.
     */
    override fun newtorkStateChanged() {
        if (networkState.isOffline) return
        networkChanged.postValue(true) // emit true when the network is not offline
    }

    fun meal(): LiveData<MealCustomizationFragmentViewState> {
        return viewState
    }

    fun relatedMeals(): LiveData<MealCustomizationFragmentRelatedMealsViewState> {
        return relatedMealsViewState
    }

    /**
     * Posts Loading first, then Success with the meal or Error with the exception's errorCode.
     * Nothing here posts Loading(false).
     */
    fun loadMeal(mealId: Int) {
        viewState.postValue(MealCustomizationFragmentViewState.Loading(true))
        RxHelper.observeT(apiService.getMeal(mealId))
                .subscribe(object : SimpleObserver<Meal>() {
                    override fun onApiException(e: ApiException) {
                        viewState.postValue(MealCustomizationFragmentViewState.Error(e.errorCode))
                    }

                    override fun onNext(response: Meal) {
                        viewState.postValue(MealCustomizationFragmentViewState.Success(response))
                    }

                })
    }

    /**
     * Fetches the given ids with fixed arguments 1 and 100. Posts Success with the data, or
     * Error(-1) when the response has no data. This method posts no Loading state.
     */
    fun loadRelatedMeals(relatedMealsIds: List<Int>) {
        RxHelper
                .observeT(apiService.getMeals(relatedMealsIds, 1, 100))
                .subscribe(object : SimpleObserver<ApiPagedResponse<List<Meal>>>() {
                    override fun onApiException(e: ApiException) {
                        relatedMealsViewState.postValue(MealCustomizationFragmentRelatedMealsViewState.Error(e.errorCode))
                    }

                    override fun onNext(response: ApiPagedResponse<List<Meal>>) {
                        response.data
                                ?.let {
                                    relatedMealsViewState.postValue(MealCustomizationFragmentRelatedMealsViewState.Success(it))
                                } ?: run {
                            relatedMealsViewState.postValue(MealCustomizationFragmentRelatedMealsViewState.Error(-1))
                        }
                    }
                })
    }

    /**
     * Every instance gets every OrderItemScrollToRequired event; the fragment filters by position
     * and meal id.
     */
    @Subscribe
    fun onMessageEvent(event: OrderItemScrollToRequired) {
        scrollToRequired.postValue(event)
    }

    override fun onCleared() {
        super.onCleared()
        EventBus.getDefault().unregister(this)
    }
}
