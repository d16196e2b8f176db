/*
 * Backs the meal customization screen, working on the order held by the shared OrderStateManager.
 * Every method re-reads orderManager.order, so a replaced order takes effect at once. Read methods
 * build tab models, validity, price and per-index data models. As MealCustomizationDelegate, the
 * class edits the order's meal list in place, then calls updateMeals to post a changed meal count
 * and updateState to signal a tab refresh. Removal also posts closeAction or changeTabAction.
 */
package com.zallevio.eatsters.common.fragments.meal_customization

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zallevio.eatsters.common.activities.meal_customization.order_tabs.OrderTabDataModel
import com.zallevio.eatsters.common.adapter.nearby.data.MealDataModel
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import com.zallevio.eatsters.common.model.Meal
import com.zallevio.eatsters.common.model.hasLoyaltyProgram
import com.zallevio.eatsters.common.util.SingleLiveEvent

class MealCustomizationViewModel : ViewModel(), MealCustomizationDelegate {

    val orderManager = OrderStateManager.shared

    var mealsSize: MutableLiveData<Int> = MutableLiveData()
    var closeAction: SingleLiveEvent<Boolean> = SingleLiveEvent()
    var changeTabAction: SingleLiveEvent<Int> = SingleLiveEvent()
    var updateTabsStateAction: SingleLiveEvent<Boolean> = SingleLiveEvent()

    /**
     * Posts the starting meal count so observers receive a value.
     */
    init {
        updateMeals()
    }

    /**
     * Returns one tab per meal plus one add-more tab. It returns an empty list when there is no
     * order.
     */
    fun orderTabsModels(): List<OrderTabDataModel> {
        val currentOrder = orderManager.order
        if (currentOrder != null) {
            val tabs = mutableListOf<OrderTabDataModel>()

            tabs.addAll(currentOrder.meals.map {
                OrderTabDataModel(MealDataModel(currentOrder.restaurant, it))
            })

            // Trailing "add more" tab, built from the last meal
            for (meal in currentOrder.meals.asReversed()) {
                val dataModel = OrderTabDataModel(MealDataModel(currentOrder.restaurant, meal))
                dataModel.isAddMoreItem = true
                // add on this list always returns true, so the loop stops after the last meal.
                // With no meals, no add-more tab is added.
                if (tabs.add(dataModel)) {
                    break
                }
            }

            return tabs
        }
        return emptyList()
    }

    fun isOrderValid(): Boolean {
        return orderManager.order?.isValid ?: false
    }

    fun orderTotalPrice(): Double {
        return orderManager.order?.totalPrice ?: 0.0
    }

    /**
     * Returns the first index whose data model is missing or invalid, or -1 when every meal is
     * valid or there are none.
     */
    fun indexOfNotValidOrderItem(): Int {
        val itemsSize = getMeals().lastIndex
        if (itemsSize >= 0) {
            for (i in 0..itemsSize) {
                val mealDataModelAt = mealDataModelAt(i)
                if (mealDataModelAt != null) {
                    if (!mealDataModelAt.isValid()) {
                        return i
                    }
                } else {
                    return i
                }
                if (i == itemsSize) {
                    return -1
                }
            }
        }
        return -1
    }

    fun getMeals(): List<Meal> {
        return orderManager.order?.meals ?: ArrayList()
    }

    fun mealDataModelAt(index: Int): MealDataModel? {
        val mealAt = getMeals().getOrNull(index)
        return if (mealAt == null) null else {
            // This is reached only when a meal was found, which means the order exists.
            val currentOrder = orderManager.order!!
            MealDataModel(currentOrder.restaurant, mealAt)
        }
    }

    fun mealsSize(): MutableLiveData<Int> {
        return mealsSize;
    }

    fun updateMeals() {
        val currentSize = mealsSize.value;
        val newSize = getMeals().size
        // The count is posted only when it differs from the current value or no value has been set
        // yet.
        if (currentSize == null || currentSize != newSize) {
            mealsSize.postValue(getMeals().size)
        }
    }

    private fun maxMealNameSize(): Int {
        return getMeals().maxOfOrNull { meal -> meal.name.length } ?: 0
    }

    /**
     * Tabs use fixed size only with fewer than two meals whose name is at most 20 characters. For
     * example, a single meal with a 25-character name gives false.
     */
    fun useFixedSizeTabMode(): Boolean {
        val maxMealNameSize = maxMealNameSize()
        return (getMeals().size < 2 && maxMealNameSize <= 20)
    }

    /**
     * Inserts a copy directly after the original. Nothing happens when the meal is not in the
     * order.
     */
    override fun duplicateMeal(meal: Meal) {
        val oldIndex = findMealIndex(meal)

        if (oldIndex >= 0) {
            val meals = orderManager.order?.meals
            meals?.let {
                meals.add(oldIndex + 1, Meal.fromMeal(meal))
                updateMeals()
                updateState()
            }
        }
    }

    /**
     * Inserts a copy after the given tab position. A negative position is ignored.
     */
    override fun addMeal(meal: Meal, position: Int) {
        if (position >= 0) {
            val meals = orderManager.order?.meals
            meals?.let {
                meals.add(position + 1, Meal.fromMeal(meal))
                updateMeals()
                updateState()
            }
        }
    }

    override fun removeMeal(meal: Meal) {
        val index = findMealIndex(meal)
        if (index >= 0) {
            val meals = orderManager.order?.meals
            meals?.let {
                meals.removeAt(index)
                updateMeals()
                updateState()
                if (meals.size == 0) {
                    closeAction.postValue(true)
                } else {
                    // Moves to the tab before the removed one; for example, removing index 3
                    // selects tab 2, and removing index 0 stays at 0.
                    changeTabAction.postValue(if (index ==  0) 0 else index - 1)
                }
            }
        }
    }

    override fun updateState() {
        updateTabsStateAction.postValue(true)
    }

    /**
     * Matches by identity rather than equality, so equal copies made by duplicateMeal are told
     * apart.
     */
    private fun findMealIndex(meal: Meal): Int {
        val meals = orderManager.order?.meals
        meals?.let {
            meals.forEachIndexed { index, anyMeal ->
                if (anyMeal === meal) {
                    return index
                }
            }
        }
        return -1
    }

    fun markOrderItemAsShowed(index: Int) {
        // An out-of-range index is ignored.
        val meal = getMeals().getOrNull(index)
        meal?.isWasShowed = true
    }

    fun hasLoyaltyProgram(): Boolean {
        // Reads selectedRestaurant, not the order's restaurant.
        val currentRestaurant = orderManager.selectedRestaurant
        return currentRestaurant?.hasLoyaltyProgram() ?: false
    }
}
