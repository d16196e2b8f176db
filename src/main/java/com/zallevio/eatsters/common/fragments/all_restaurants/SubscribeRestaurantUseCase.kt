/*
 * Subscribes to or unsubscribes from one restaurant through the API on the IO dispatcher, then
 * turns the reply into an ActionState.
 */
package com.zallevio.eatsters.common.fragments.all_restaurants

import com.zallevio.eatsters.common.api.EatsterApiService
import com.zallevio.eatsters.common.api.response.base.ApiSuccesResponse
import com.zallevio.eatsters.common.fragments.restaurants.ActionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SubscribeRestaurantUseCase(
    private val apiService: EatsterApiService
) :
    UseCase<SubscribeRestaurantUseCase.RequestValue, SubscribeRestaurantUseCase.ResponseValue>() {

    override suspend fun invoke(requestValues: RequestValue): ResponseValue {
        return withContext(Dispatchers.IO) {
            // The subscribe flag picks the endpoint; either call runs through executeCall, and its
            // response is handled the same way.
            val apiResponse = if (requestValues.subscribe)
                apiService.subscribeToRestaurant(requestValues.restaurantId).executeCall()
            else apiService.unsubscribeFromRestaurant(requestValues.restaurantId).executeCall()

            val actionState = when(apiResponse) {
                is ApiSuccesResponse -> {
                    // A successful response counts as Success only when its status is exactly
                    // "success", otherwise ServerError; any other response becomes Error carrying
                    // its code.
                    if (apiResponse.data.status == "success") {
                        ActionState.Success
                    } else {
                        ActionState.ServerError
                    }
                }
                else -> ActionState.Error(apiResponse.code)
            }
            ResponseValue(actionState)
        }
    }

    class RequestValue(val restaurantId: Int, val subscribe: Boolean) : UseCase.RequestValues

    class ResponseValue(val result: ActionState) : UseCase.ResponseValue

}
