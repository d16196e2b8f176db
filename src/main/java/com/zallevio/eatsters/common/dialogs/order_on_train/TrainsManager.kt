/*
 * Fetches nearby restaurants that offer train pickup with one background API call. It keeps them
 * as the searchable list and records which of them has a given id. The callback runs inside the
 * async block on both success and failure. Only success replaces trains and currentRestaurant.
 */
package com.zallevio.eatsters.common.dialogs.order_on_train

import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.api.ApiPagedResponse
import com.zallevio.eatsters.common.api.EatsterApiService
import com.zallevio.eatsters.common.api.requests.RestaurantRequest
import com.zallevio.eatsters.common.api.response.base.ApiSuccesResponse
import com.zallevio.eatsters.common.fragments.restaurants.LocationProvider
import com.zallevio.eatsters.common.model.Restaurant
import com.zallevio.eatsters.common.util.runAsync

import java.util.concurrent.CopyOnWriteArrayList

class TrainsManager(val apiService: EatsterApiService = DependencyProvider.newApiService()) {
    /**
     * A copy-on-write list, so autocomplete can iterate it while a load runs.
     */
    var trains: CopyOnWriteArrayList<Restaurant> = CopyOnWriteArrayList()

    /**
     * Set by loadTrains after a successful response. It is null when no loaded restaurant has
     * selectedId, and left as it was when the call fails.
     */
    var currentRestaurant: Restaurant? = null

    fun loadTrains(callback: () -> Unit, selectedId: Int) {
        runAsync {
            val request = RestaurantRequest(
                LocationProvider.shared.getLatitude(),
                LocationProvider.shared.getLongitude()
            ).also {
                // A single request with perPage 50, so trains holds at most one page of results.
                it.radius = 5000
                it.pickupTypes = listOf("train")
                it.perPage = 50

            }

            val response = apiService.getFilteredRestaurants(
                request.longitude,
                request.latitude,
                request.address,
                request.radius,
                request.pickupTypes,
                request.categories,
                request.perPage,
                request.isUserLocation,
                request.withSales
            ).executeCall()

            when (response) {
                is ApiSuccesResponse -> {
                    trains = CopyOnWriteArrayList(
                        response.data!!.data!!
                    )
                    // Looked up after trains is replaced and before callback, so the callback sees
                    // both.
                    currentRestaurant = trains.find { it.id == selectedId }
                    callback()

                }
                else -> {
                    callback()
                }
            }
        }

    }

    fun autocomplete(query: String): List<Restaurant> {
        return trains.filter {
            // Both sides are lowercased, so "CAFE" matches "Cafe Nord". An empty query matches
            // every restaurant. Every name must be non-null.
            it.name!!.toLowerCase()
                .contains(query.toLowerCase())
        }
    }
}
