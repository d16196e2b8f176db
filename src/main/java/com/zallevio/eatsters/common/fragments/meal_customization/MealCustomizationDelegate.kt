/*
 * Callbacks from one customization page to the owner of the shared meal list.
 */
package com.zallevio.eatsters.common.fragments.meal_customization

import com.zallevio.eatsters.common.model.Meal

interface MealCustomizationDelegate {

    fun addMeal(meal: Meal, position: Int)

    fun duplicateMeal(meal: Meal)

    fun removeMeal(meal: Meal)

    fun updateState()
}
