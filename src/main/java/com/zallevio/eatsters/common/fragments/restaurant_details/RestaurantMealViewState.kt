/*
 * Meal-list states: Fetched holds meals with nulls removed, and Error holds an API code, or -1 for
 * missing data.
 */
package com.zallevio.eatsters.common.fragments.restaurant_details

import com.zallevio.eatsters.common.model.Meal

sealed class RestaurantMealViewState {
    class Fetched(val meals: List<Meal>) : RestaurantMealViewState()
    class Error(val message: Any) : RestaurantMealViewState()
    class Loading(val show: Boolean = true) : RestaurantMealViewState()
}
