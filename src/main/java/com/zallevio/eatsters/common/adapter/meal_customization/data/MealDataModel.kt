/*
 * Wraps a restaurant and one of its meals for display, deriving a style, formatted prices and
 * selection state. Selection and portion counts are not stored here. Each query and change goes to
 * the shared OrderStateManager, so models built for the same meal see the same state. Prices are
 * formatted with two decimals and the restaurant's currency is appended.
 */
package com.zallevio.eatsters.common.adapter.meal_customization.data

import com.zallevio.eatsters.common.adapter.restaurant_details.data.happyHourPrice
import com.zallevio.eatsters.common.adapter.restaurant_details.data.happyHourTimeLeft
import com.zallevio.eatsters.common.adapter.restaurant_details.data.hasActiveHappyHours
import com.zallevio.eatsters.common.adapter.restaurant_details.data.hasActiveLeftOver
import com.zallevio.eatsters.common.adapter.restaurant_details.data.hasSomeDiscount
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import com.zallevio.eatsters.common.model.Meal
import com.zallevio.eatsters.common.model.Restaurant

class MealDataModel(
    val restaurant: Restaurant,
    val meal: Meal,
    var isShowDetails: Boolean = false
) {

    enum class Style {
        REGULAR,
        LEFT_OVER,
        HAPPY_HOUR
    }

    /**
     * Leftover is checked before happy hour, so a meal with both active shows as LEFT_OVER.
     */
    val style: Style
        get() {
            if (hasActiveLeftOver()) {
                return Style.LEFT_OVER
            }
            if (hasActiveHappyHour()) {
                return Style.HAPPY_HOUR
            }

            return Style.REGULAR
        }

    val manager: OrderStateManager
        get() {
            return OrderStateManager.shared
        }

    val isSelected: Boolean
        get() {
            return manager.isSelectedMeal(meal)
        }

    /**
     * Returns the manager's current count, plus whether that count is below the manager's second
     * value. For example, (2, 5) gives (2, true) and (5, 5) gives (5, false).
     */
    fun portionsCountState(): Pair<Int, Boolean> {
        val state = manager.portionCountOf(meal)

        val isLower: Boolean = (state.first < state.second)

        return Pair<Int, Boolean>(state.first, isLower)
    }

    fun hasActiveLeftOver(): Boolean {
        return meal.hasActiveLeftOver()
    }

    fun hasActiveHappyHour(): Boolean {
        return meal.hasActiveHappyHours()
    }

    fun hasSomeDiscount(): Boolean {
        return meal.hasSomeDiscount()
    }

    fun originalPrice(): String {
        // String.format uses the default locale, so the separator may be a comma. For example,
        // 12.5 with currency "€" gives "12.50€" or "12,50€".
        return "${String.format("%.2f", meal.originalPrice)}${restaurant.currency}"
    }

    fun computedPrice(): String {
        return "${String.format("%.2f", meal.computedPrice)}${restaurant.currency}"
    }

    fun leftOverPrice(): String {
        return "${String.format("%.2f", meal.leftoverPrice)}${restaurant.currency}"
    }

    fun happyHourPrice(): String {
        return "${String.format("%.2f", meal.happyHourPrice())}${restaurant.currency}"
    }

    fun happyHourTimeLeft(): String {
        return meal.happyHourTimeLeft()
    }

    fun toggleSelection() {

        // Only ever selects. Calling this on an already selected meal changes nothing.
        if (!isSelected) {
            // only select the meal if it isn't selected yet
            manager.handleMealSelection(meal, restaurant)
        }

    }

    fun addPortion() {
        manager.addPortion(meal, restaurant)
    }

    fun removePortion() {
        manager.removePortion(meal, restaurant)
    }

    fun getNumberOfPercentFromSale(originalPrice: Double, reducedPrice: Double): Int {
        // The percentage saved is truncated by toInt. For example, 30.0 reduced to 20.0 gives 100
        // - 66.67 = 33.33, which becomes 33.
        val num = 100 - reducedPrice * 100 / originalPrice

        return num.toInt()
    }
}
