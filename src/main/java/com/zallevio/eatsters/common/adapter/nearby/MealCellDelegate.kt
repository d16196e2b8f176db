/*
 * Callbacks taking a MealDataModel; only showMealDetails has no empty default body, so every
 * implementer must supply it.
 */
package com.zallevio.eatsters.common.adapter.nearby

import com.zallevio.eatsters.common.adapter.nearby.data.MealDataModel

interface MealCellDelegate {

    fun showRestaurantDetails(model: MealDataModel) {

    }

    fun showMealDetails(model: MealDataModel)

    fun selectMeal(model: MealDataModel) {

    }

    fun removePortion(model: MealDataModel) {

    }
    fun addPortion(model: MealDataModel) {

    }
}
