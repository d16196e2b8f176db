/*
 * States for loading one full meal. Success carries the fetched meal, which the fragment merges
 * into the shared one.
 */
package com.zallevio.eatsters.common.fragments.meal_customization

import com.zallevio.eatsters.common.model.Meal

sealed class MealCustomizationFragmentViewState {
    class Success(val meal: Meal) : MealCustomizationFragmentViewState()
    class Error(val message: Any) : MealCustomizationFragmentViewState()
    class Loading(val show: Boolean = true) : MealCustomizationFragmentViewState()
}
