/*
 * Lists the three states of the restaurant list; isError lets callers test for a failed load
 * without a type check.
 */
package com.zallevio.eatsters.common.fragments.all_restaurants

import com.zallevio.eatsters.common.model.Restaurant

sealed class AllRestaurantsViewState {
    val isError: Boolean
        get() = this is Error

    class Success(val restaurants: List<Restaurant>) : AllRestaurantsViewState()
    class Error(val message: Any) : AllRestaurantsViewState()
    class Loading(val show: Boolean = true) : AllRestaurantsViewState()
}
