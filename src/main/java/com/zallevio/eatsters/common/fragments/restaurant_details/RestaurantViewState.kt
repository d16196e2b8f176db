/*
 * States of the restaurant fetch: load posts Loading, then Fetched with the restaurant or Error
 * with the API code.
 */
package com.zallevio.eatsters.common.fragments.restaurant_details

import com.zallevio.eatsters.common.model.Restaurant

sealed class RestaurantViewState {
    class Fetched(val restaurant: Restaurant) : RestaurantViewState()
    class Error(val message: Any) : RestaurantViewState()
    class Loading(val show: Boolean = true) : RestaurantViewState()
}
