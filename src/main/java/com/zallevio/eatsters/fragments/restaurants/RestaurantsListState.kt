/*
 * Models the restaurant list screen as one of loading, an error with a numeric code, success with
 * the restaurants and their request, or empty.
 */
package com.zallevio.eatsters.fragments.restaurants

import com.zallevio.eatsters.common.api.requests.RestaurantRequest
import com.zallevio.eatsters.common.model.Restaurant

sealed class RestaurantsListState {

    object Loading : RestaurantsListState()

    class Error(val code: Int) : RestaurantsListState()

    class Success(val restaurants: List<Restaurant>,
                  val request: RestaurantRequest
    ) : RestaurantsListState()

    object Empty : RestaurantsListState()
}
