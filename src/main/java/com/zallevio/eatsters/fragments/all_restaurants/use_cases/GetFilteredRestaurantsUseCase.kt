/*
 * Loads restaurants for a search request from the API on the IO dispatcher and wraps the outcome
 * as an AllRestaurantsViewState. invoke executes the call built from the request. A successful
 * response becomes Success, with restaurants that can accept orders ordered first. Any other
 * response becomes Error carrying its code.
 */
package com.zallevio.eatsters.fragments.all_restaurants.use_cases

import com.zallevio.eatsters.common.api.EatsterApiService
import com.zallevio.eatsters.common.api.requests.RestaurantRequest
import com.zallevio.eatsters.common.api.response.base.ApiSuccesResponse
import com.zallevio.eatsters.common.fragments.all_restaurants.AllRestaurantsViewState
import com.zallevio.eatsters.common.fragments.all_restaurants.UseCase
import com.zallevio.eatsters.common.model.canAcceptOrders

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetFilteredRestaurantsUseCase(private val apiService: EatsterApiService) : UseCase<GetFilteredRestaurantsUseCase.RequestValue, GetFilteredRestaurantsUseCase.ResponseValue>() {
    override suspend fun invoke(requestValues: RequestValue): ResponseValue = withContext(Dispatchers.IO) {
        with(getFilteredRestaurants(requestValues.restaurantRequest).executeCall()) {

            // Any response that is not an ApiSuccesResponse, whatever its type, becomes Error with
            // that response's code.
            val resultState = when (this) {
                is ApiSuccesResponse -> {
                    // Both filters keep the input order, so [A closed, B open, C closed, D open]
                    // becomes [B, D, A, C].
                    var items = data.data
                    // Restaurants that can accept orders are listed first
                    items = items.filter { it.canAcceptOrders() }  + items.filterNot { it.canAcceptOrders() }
                    AllRestaurantsViewState.Success(items)
                }
                else -> AllRestaurantsViewState.Error(this.code)
            }
            ResponseValue(resultState)
        }
    }

    /**
     * Every argument comes from the request except the seventh, which is always 100; withSales is
     * passed by name.
     */
    private fun getFilteredRestaurants(restaurantRequest: RestaurantRequest)
            = apiService.getFilteredRestaurants(restaurantRequest.longitude, restaurantRequest.latitude,
                restaurantRequest.address, restaurantRequest.radius, restaurantRequest.pickupTypes,
                restaurantRequest.categories, 100, restaurantRequest.isUserLocation, withSales = restaurantRequest.withSales)

    class RequestValue(val restaurantRequest: RestaurantRequest) : UseCase.RequestValues

    class ResponseValue(val result: AllRestaurantsViewState) : UseCase.ResponseValue

}
