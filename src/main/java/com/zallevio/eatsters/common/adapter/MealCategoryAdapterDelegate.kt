/*
 * Callback for reporting the selected meal category of a restaurant.
 */
package com.zallevio.eatsters.common.adapter

interface MealCategoryAdapterDelegate {

    fun updateCurrentCategory(category: Int, restaurantId: Int)
}
