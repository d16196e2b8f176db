package com.zallevio.eatsters.fragments.restaurants

import com.zallevio.eatsters.common.api.response.base.ApiSuccesResponse
import com.zallevio.eatsters.common.events.ReloadMealsData
import com.zallevio.eatsters.common.helpers.RestaurantHelper
import com.zallevio.eatsters.common.model.Restaurant
import com.zallevio.eatsters.common.model.updateMealPrices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * Fetches the first count meals of the restaurant (under the active category filter), puts them
 * on it and posts ReloadMealsData, which takes the restaurant's row off its skeleton. Runs the
 * request on the caller's (background) thread and the update on the main thread. On failure the
 * id leaves mealJobs, so a later bind asks again.
 */
suspend fun loadRestaurantMeals(viewModel: RestaurantsViewModel, restaurant: Restaurant, count: Int) {
    val response = viewModel.apiService.fetchRestaurantMeals(
        listOf(restaurant.id), viewModel.searchFilterManager.categories, 1, count
    ).executeCall()

    withContext(Dispatchers.Main) {
        if (response is ApiSuccesResponse) {
            restaurant.meals = response.data.data
            RestaurantHelper.processRestaurant(restaurant)
            restaurant.updateMealPrices(true, viewModel.preferences.discount)
            EventBus.getDefault().post(ReloadMealsData(restaurant.id))
        } else {
            viewModel.mealJobs.remove(restaurant.id)
        }
    }
}
