/*
 * Lists the actions the restaurants adapter passes out: opening a restaurant, optionally
 * preselecting a meal by id, loading its meals, selecting a meal and showing meal details.
 */
package com.zallevio.eatsters.fragments.restaurants.nearby

import com.zallevio.eatsters.common.adapter.nearby.data.MealDataModel
import com.zallevio.eatsters.common.model.Meal
import com.zallevio.eatsters.common.model.Restaurant

interface RestaurantsAdapterDelegate {

    fun showRestaurantDetails(restaurant: Restaurant)

    fun showRestaurantDetailsAndSelectMeal(restaurant: Restaurant, mealId: Int)

    fun loadRestaurantMeals(restaurant: Restaurant)

    fun selectMeal(mealDataModel: MealDataModel)

    fun showMealDetails(meal: Meal)

}
