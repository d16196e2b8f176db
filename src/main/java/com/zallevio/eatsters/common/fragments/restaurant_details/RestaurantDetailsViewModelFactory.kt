/*
 * Creates RestaurantDetailsViewModel with the factory's restaurant id, which the constructor
 * requires. Any class not satisfying isAssignableFrom throws IllegalArgumentException.
 */
package com.zallevio.eatsters.common.fragments.restaurant_details

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class RestaurantDetailsViewModelFactory(
    private val restaurantId: Int
) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return if (modelClass.isAssignableFrom(RestaurantDetailsViewModel::class.java)) {
            RestaurantDetailsViewModel(restaurantId) as T
        } else {
            throw IllegalArgumentException("ViewModel Not Found")
        }
    }
}
