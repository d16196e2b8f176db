/*
 * Callbacks from a meal variant row: selectMeal does nothing by default, and showMealDetails must
 * be implemented.
 */
package com.zallevio.eatsters.common.fragments.meal_customization.cells

import com.zallevio.eatsters.common.adapter.nearby.data.MealDataModel
import com.zallevio.eatsters.common.model.Meal

interface MealVariantCellDelegate {
    fun selectMeal(meal: Meal) {}
    fun showMealDetails(model: MealDataModel)
}
