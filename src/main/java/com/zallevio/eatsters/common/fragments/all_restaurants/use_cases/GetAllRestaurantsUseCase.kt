/*
 * Fetches restaurants around the location returned by lastOrDefLocations on the IO dispatcher and
 * returns the outcome as a view state. The caller supplies only the radius, the location is read
 * again on each invoke, and the list of service types is fixed in code. A response of type
 * ApiSuccesResponse yields Success with its nested data list, and any other response yields Error
 * with its code.
 */
package com.zallevio.eatsters.common.fragments.all_restaurants.use_cases

import com.zallevio.eatsters.common.api.EatsterApiService
import com.zallevio.eatsters.common.api.response.base.ApiSuccesResponse
import com.zallevio.eatsters.common.fragments.all_restaurants.AllRestaurantsViewState
import com.zallevio.eatsters.common.fragments.all_restaurants.UseCase
import com.zallevio.eatsters.common.fragments.restaurants.LastUserLocationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetAllRestaurantsUseCase(
    private val apiService: EatsterApiService,
    private val locationProvider: LastUserLocationProvider
) : UseCase<GetAllRestaurantsUseCase.RequestValue, GetAllRestaurantsUseCase.ResponseValue>() {

    override suspend fun invoke(requestValues: RequestValue): ResponseValue {
        return withContext(Dispatchers.IO) {
            val location = locationProvider.lastOrDefLocations()
            val response = apiService.getAllRestaurants(
                location.lat, location.lon,
                listOf("to_go", "drive_in", "seat"),
                requestValues.radius
            )
                .executeCall()

            val viewState = if (response is ApiSuccesResponse) {
                AllRestaurantsViewState.Success(response.data.data)
            } else {
                AllRestaurantsViewState.Error(response.code)
            }
            ResponseValue(viewState)
        }
    }

    class RequestValue(
        val radius: Int = 5_000
    ) : UseCase.RequestValues

    class ResponseValue(
        val result: AllRestaurantsViewState
    ) : UseCase.ResponseValue
}
