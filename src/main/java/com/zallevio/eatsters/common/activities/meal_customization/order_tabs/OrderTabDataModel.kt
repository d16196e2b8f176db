/*
 * Wraps a MealDataModel to supply the display values for one order tab. It also holds mutable
 * flags for selection and for the add-more tab.
 */
package com.zallevio.eatsters.common.activities.meal_customization.order_tabs

import com.zallevio.eatsters.common.adapter.nearby.data.MealDataModel
import com.zallevio.eatsters.common.model.Meal

class OrderTabDataModel(val model: MealDataModel) {
    val meal: Meal = model.meal
    var selected: Boolean = false
    var isAddMoreItem: Boolean = false


    fun mealName(): String {
        // Uses the selected variant's name if there is one, otherwise the meal's own name.
        return meal.selectedVariant?.name ?: meal.name
    }

    fun price(): String {
        return model.selectedMealTotalPrice()
    }

    fun mealImageUrl(): String {
        return meal.pictureURL ?: ""
    }

    /**
     * Multiplies the fraction by 100 for the progress bar, so 0.35 becomes 35f.
     */
    fun orderProgress(): Float {
        return (model.orderItemProgress() * 100).toFloat()
    }

    fun isSelected(): Boolean {
        return selected
    }

    fun wasShowed(): Boolean {
        return meal.isWasShowed
    }
}
