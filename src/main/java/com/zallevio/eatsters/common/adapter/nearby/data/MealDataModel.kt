/*
 * Wraps one meal and its restaurant for a meal list cell. It derives the cell's style, formats
 * prices with the restaurant currency, and measures how complete the order item is from its
 * required side-dish categories. Selection and portion counts are not stored here: they are read
 * from and sent to the shared OrderStateManager. isHappyHour is set once when the model is built
 * and cleared only by deactivateHappyHour, while style asks the meal again on every read.
 */
package com.zallevio.eatsters.common.adapter.nearby.data

import com.zallevio.eatsters.common.adapter.restaurant_details.data.deactivateHappyHour
import com.zallevio.eatsters.common.adapter.restaurant_details.data.hasActiveHappyHours
import com.zallevio.eatsters.common.adapter.restaurant_details.data.hasActiveLeftOver
import com.zallevio.eatsters.common.adapter.restaurant_details.data.hasSomeDiscount
import com.zallevio.eatsters.common.adapter.restaurant_details.data.happyHourPrice
import com.zallevio.eatsters.common.adapter.restaurant_details.data.happyHourTimeLeft
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import com.zallevio.eatsters.common.model.Meal
import com.zallevio.eatsters.common.model.Restaurant
import com.zallevio.eatsters.common.model.SideDishCategory

class MealDataModel(val restaurant: Restaurant, val meal: Meal, var isShowDetails: Boolean = false) {
    var invalidated = false

    val style: Style
        get() = when {
            // Leftover is checked first, so a meal with both a leftover and a happy hour active
            // gets the LEFT_OVER style.
            hasActiveLeftOver() -> Style.LEFT_OVER
            hasActiveHappyHour() -> Style.HAPPY_HOUR
            else -> Style.REGULAR
        }

    enum class Style {
        REGULAR,
        LEFT_OVER,
        HAPPY_HOUR,
    }

    val selectedMeal: Meal
        get() = meal.selectedVariant ?: meal

    var showLoading: Boolean = false

    /**
     * This is evaluated once at construction, unlike style. The adapter's happy-hour checks read
     * this cached flag.
     */
    var isHappyHour = meal.hasActiveHappyHours()

    val manager: OrderStateManager
        get() = OrderStateManager.shared

    val isSelected: Boolean
        get() = manager.isSelectedMeal(meal)

    /**
     * Returns the count with a flag for whether it is below the second value from portionCountOf;
     * for example, (2, 5) gives 2 to true.
     */
    fun portionsCountState(): Pair<Int, Boolean> = meal.let {
        val data = manager.portionCountOf(it)

        data.first to (data.first < data.second)
    }

    fun hasActiveLeftOver() = meal.hasActiveLeftOver()
    fun hasActiveHappyHour() = meal.hasActiveHappyHours()

    fun hasSomeDiscount() = meal.hasSomeDiscount()

    /**
     * The price is formatted with the default locale and two decimals, with the currency appended
     * with no space; 4.5 becomes "4.50" and then the currency.
     */
    fun originalPrice(): String = String.format("%.2f", meal.originalPrice) + restaurant.currency
    fun computedPrice(): String = String.format("%.2f", meal.computedPrice) + restaurant.currency

    fun selectedMealComputedPrice(): String =
        String.format("%.2f", selectedMeal.computedPrice) + restaurant.currency

    fun selectedMealTotalPrice(): String =
        String.format("%.2f", selectedMeal.mealPriceWithItsSideDishes) + restaurant.currency

    fun leftOverPrice(): String = String.format("%.2f", meal.leftoverPrice) + restaurant.currency

    fun happyHourPrice(): String = String.format("%.2f", meal.happyHourPrice()) + restaurant.currency

    fun happyHourTimeLeft(): String = meal.happyHourTimeLeft()

    /**
     * Only acts when the meal is not already selected; calling it on a selected meal does nothing.
     */
    fun toggleSelection() {
        if (!isSelected) {
            manager.handleMealSelection(meal, restaurant)
        }
    }

    fun addPortion() {
        manager.addPortion(meal, restaurant)
    }

    fun removePortion() {
        manager.removePortion(meal, restaurant)
    }

    fun deactivateHappyHour() {
        isHappyHour = false

        meal.deactivateHappyHour()
    }

    // The meal itself counts as one completed step; each required side-dish category adds a step.
    fun orderItemProgress(): Double {
        // Categories are read only from the selected variant; with no variant the list is empty
        // and progress is 1.0.
        val items = meal.selectedVariant?.sideDishCategories?.filter {
            it.isRequired
        } ?: emptyList()
        val auxCount = items.count()
        val mealStep = 1.0
        // With 2 required categories and 1 satisfied, this gives (1 + 1) / (1.0 + 2) = 0.667.
        return (1 + items.count { hasCorrectAmountOfSideDishItemsInCategorySelected(it) }) / mealStep.plus(auxCount.toDouble())
    }

    fun isValid(): Boolean {
        // The item is valid only when every required category is satisfied (progress exactly 1.0)
        // and the meal is fully fetched.
        return orderItemProgress() == 1.0 && meal.isFullyFetched()
    }

    /**
     * Only a lower bound is checked: any active side dish with amount of at least 1 satisfies the
     * category.
     */
    fun hasCorrectAmountOfSideDishItemsInCategorySelected(category: SideDishCategory): Boolean {
        val sideDishes = category.activeSideDishes()

        return sideDishes.any { it.amount >= 1 }
    }

    /**
     * The result is truncated toward zero; 9.99 reduced to 7.00 gives 100 - 70.07 = 29.93, which
     * becomes 29.
     */
    fun getNumberOfPercentFromSale(originalPrice: Double, reducedPrice: Double) : Int = (100.0 - ((100 * reducedPrice) / originalPrice)).toInt()
}
