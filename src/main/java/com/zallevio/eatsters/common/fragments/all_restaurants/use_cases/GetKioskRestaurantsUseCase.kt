/*
 * Fetches the restaurants tied to one kiosk id on the IO dispatcher and maps the response to the
 * same view state the all-restaurants use case returns. Unlike that use case, it needs no
 * location.
 */
package com.zallevio.eatsters.common.fragments.all_restaurants.use_cases

import com.zallevio.eatsters.common.api.EatsterApiService
import com.zallevio.eatsters.common.api.response.base.ApiSuccesResponse
import com.zallevio.eatsters.common.fragments.all_restaurants.AllRestaurantsViewState
import com.zallevio.eatsters.common.fragments.all_restaurants.UseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetKioskRestaurantsUseCase(
    private val apiService: EatsterApiService,
) : UseCase<GetKioskRestaurantsUseCase.RequestValue, GetKioskRestaurantsUseCase.ResponseValue>() {

    override suspend fun invoke(requestValues: RequestValue): ResponseValue {
        return withContext(Dispatchers.IO) {
            val response = apiService.getKioskRestaurants(requestValues.kioskId)
                .executeCall()

            val viewState = if (response is ApiSuccesResponse) {
                // A null list becomes empty and null entries are dropped, so Success holds a
                // non-null list, for example [a, null, b] becomes [a, b].
                val restaurants =
                    response.data.restaurants?.filterNotNull() ?: emptyList()
                AllRestaurantsViewState.Success(restaurants)
            } else {
                // Any response that is not a success is reported only by its code.
                AllRestaurantsViewState.Error(response.code)
            }
            ResponseValue(viewState)
        }
    }

    class RequestValue(
        val kioskId: String
    ) : UseCase.RequestValues

    class ResponseValue(
        val result: AllRestaurantsViewState
    ) : UseCase.ResponseValue
}
