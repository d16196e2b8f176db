/*
 * Rebuilds an order from an order history entry. createOrderFromOrderHistory fetches the
 * restaurant first and continues only if the restaurant is not in digital menu mode and is open.
 * loadNextMeal then fetches meals one request at a time from a queue, and each callback starts the
 * next request. A bundle meal also queues its copiedMealId. When the queue is empty, makeOrder
 * builds fresh copies of the fetched meals with their side dish amounts, stores the order in the
 * shared OrderStateManager and posts the outcome through viewState.
 */
package com.zallevio.eatsters.common.fragments.meal_customization

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.api.ApiException
import com.zallevio.eatsters.common.api.RxHelper
import com.zallevio.eatsters.common.api.SimpleObserver
import com.zallevio.eatsters.common.helpers.RestaurantHelper
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import com.zallevio.eatsters.common.model.Meal
import com.zallevio.eatsters.common.model.Order
import com.zallevio.eatsters.common.model.Restaurant
import com.zallevio.eatsters.common.model.isDigitalMenuMode
import com.zallevio.eatsters.common.model.order_history.OrderHistory

class MealCustomizationOrderHistoryViewModel : ViewModel() {

    private val apiService = DependencyProvider.apiService()
    val orderManager = OrderStateManager.shared

    /**
     * The only state exposed to observers, through orderHistoryOrder. It is always set with
     * postValue, so the Rx callbacks may post from any thread.
     */
    private val viewState = MediatorLiveData<OrderHistoryViewState>()

    private lateinit var orderHistory: OrderHistory
    /**
     * Meal ids still to fetch, taken from the front by loadNextMeal. It is rebuilt on each
     * createOrderFromOrderHistory call.
     */
    private var mealIdsQueue: MutableList<Int> = mutableListOf()
    /**
     * Fetched meals keyed by the id that was requested. It is not cleared between calls, so
     * earlier results stay available.
     */
    private val mealHashMap: HashMap<Int, Meal> = hashMapOf()
    /**
     * Set in onNext before loadNextMeal runs, so makeOrder can read it.
     */
    private lateinit var restaurant: Restaurant

    fun orderHistoryOrder(): LiveData<OrderHistoryViewState> {
        return viewState
    }

    fun createOrderFromOrderHistory(orderHistory: OrderHistory) {
        this.orderHistory = orderHistory
        // distinct lets a meal ordered several times be fetched once; for example, item meal ids
        // 5, 5, 7 give the queue [5, 7]. makeOrder still adds one meal per history item.
        mealIdsQueue = orderHistory.orderHistoryItems.map { it.mealId }.distinct().toMutableList()
        RxHelper.observeT(apiService.getRestaurantById(orderHistory.restaurantId))
            .subscribe(object: SimpleObserver<Restaurant>() {
                override fun onApiException(e: ApiException) {
                    viewState.postValue(OrderHistoryViewState.Error(e))
                }

                override fun onNext(response: Restaurant) {
                    restaurant = response
                    // Menu mode is checked before isOpen, so an open restaurant in menu mode still
                    // posts RestaurantIsInMenuMode.
                    if (restaurant.isDigitalMenuMode){
                        viewState.postValue(OrderHistoryViewState.RestaurantIsInMenuMode())
                    } else if (response.isOpen) {
                        loadNextMeal()
                    } else {
                        viewState.postValue(OrderHistoryViewState.RestaurantClosed())
                    }
                }
            })
    }

    private fun loadNextMeal() {
        if (mealIdsQueue.isEmpty()) {
            makeOrder()
            return
        }

        // The head is removed before the request, so a failed fetch is not retried.
        val mealId = mealIdsQueue[0]
        mealIdsQueue.removeAt(0)

        RxHelper.observeT(apiService.getMeal(mealId))
            .subscribe(object: SimpleObserver<Meal>() {
                override fun onApiException(e: ApiException) {
                    // A failed meal is skipped. Its id never reaches mealHashMap, so makeOrder
                    // marks the items that use it as incomplete.
                    loadNextMeal()
                }

                override fun onNext(response: Meal) {
                    if (response.isBundle) {
                        val copiedMealId = response.copiedMealId
                        // A copied id of 0 is not queued. Ids already fetched or already waiting
                        // are not queued again, so bundles that point at each other cannot loop.
                        if (copiedMealId != 0 && !mealHashMap.containsKey(copiedMealId)
                            && !mealIdsQueue.contains(copiedMealId)) {
                            mealIdsQueue.add(copiedMealId)
                        }
                        // A bundle is stored as fetched. A regular meal first goes through
                        // RestaurantHelper.processMeal.
                        mealHashMap[mealId] = response
                    } else {
                        RestaurantHelper.processMeal(response)
                        mealHashMap[mealId] = response
                    }
                    // Chaining from the callback keeps the requests serial. makeOrder runs once
                    // the queue is drained.
                    loadNextMeal()
                }

            })
    }

    private fun makeOrder() {
        val orderHistoryItems = orderHistory.orderHistoryItems
        val order = Order()
        order.meals = ArrayList()
        order.restaurant = restaurant

        var isIncomplete = false
        for (item in orderHistoryItems) {
            val mealId = item.mealId

            if (mealHashMap.containsKey(mealId)) {

                val meal = mealHashMap[mealId]!!
                val tempMeal = Meal.fromMeal(meal)

                // For a bundle, the ordered meal is a copy of the meal it points to. If that meal
                // was not fetched, the item is skipped and the order is flagged incomplete.
                val orderedMeal = if (tempMeal.isBundle) {
                    if (mealHashMap.containsKey(meal.copiedMealId)) {
                        Meal.fromMeal(mealHashMap[meal.copiedMealId]!!)
                    } else {
                        isIncomplete = true
                        continue
                    }
                } else {
                    Meal.fromMeal(tempMeal)
                }

                // Selects the variant whose id equals the history meal's id and deselects the
                // rest. For a bundle, this is the bundle's own id.
                orderedMeal.variants.forEach { it.isSelected = (it.id == tempMeal.id) }

                val currentVariant = orderedMeal.selectedVariant
                // Each history item contributes exactly one unit, whatever the stored amount.
                currentVariant.amount = 1

                for (sideDishItem in item.getSideDishes()) {
                    var hasSideDish = false
                    // Every side dish of the history item must still be offered. A missing one
                    // marks the order incomplete, but the meal is still added.
                    for (sideDishCategory in currentVariant.sideDishCategories) {
                        for (sideDish in sideDishCategory.activeSideDishes()) {
                            if (sideDish.sideDishId == sideDishItem.sideDishId) {
                                // Copies the history amount onto every active side dish with the
                                // same id, even when it appears in several categories.
                                sideDish.amount = sideDishItem.amount
                                hasSideDish = true
                            }
                        }
                    }
                    if (!hasSideDish) {
                        isIncomplete = true
                    }
                }

                orderedMeal.isFullyFetched = true
                order.addMeal(orderedMeal)

            } else {
                isIncomplete = true
            }
        }
        // If no item could be built, Error(-1) is posted and the shared order stays unchanged.
        // Otherwise the new order replaces the shared one.
        if (order.meals.isEmpty()) {
            viewState.postValue(OrderHistoryViewState.Error(-1))
        } else {
            orderManager.order = order
            viewState.postValue(OrderHistoryViewState.Fetched(isIncomplete))
        }
    }
}
