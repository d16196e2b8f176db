/*
 * States for loading related meals. Loading(false) hides the progress bar, and Error carries an
 * Int or a String for display.
 */
package com.zallevio.eatsters.common.fragments.meal_customization

import com.zallevio.eatsters.common.model.Meal

sealed class MealCustomizationFragmentRelatedMealsViewState {
    class Success(val relatedMeals: List<Meal>) : MealCustomizationFragmentRelatedMealsViewState()
    class Error(val message: Any) : MealCustomizationFragmentRelatedMealsViewState()
    class Loading(val show: Boolean = true) : MealCustomizationFragmentRelatedMealsViewState()
}
