/*
 * Wraps a Restaurant to supply header values: the name, preparation time, distance to the user,
 * loyalty points and working-time rows. The working-time list is built once, at construction.
 * Preparation time and distance are recomputed from the restaurant or the shared location provider
 * on every read.
 */
package com.zallevio.eatsters.common.adapter.restaurant_details.data

import android.location.Location
import com.zallevio.eatsters.common.fragments.restaurants.LocationProvider
import com.zallevio.eatsters.common.model.Restaurant
import com.zallevio.eatsters.common.model.asWorkTimeItem
import com.zallevio.eatsters.common.model.businessHoursSorted
import com.zallevio.eatsters.common.util.TextUtils

class RestaurantHeaderViewmodel(val restaurant: Restaurant, var expanded: Boolean) {

    var imageUrl = "https:${restaurant.photo}"

    val workingTimeList: List<WorkingTimeItem> = restaurant.businessHoursSorted().map { it.asWorkTimeItem() }

    val prepTime: String
        get() {
            // Equal bounds collapse to "~ 15 min"; otherwise the result reads "10 - 20 min".
            return if (restaurant.preptimeMin == restaurant.preptimeMax) {
                String.format("~ %d min", restaurant.preptimeMax)
            } else {
                String.format("%d - %d min", restaurant.preptimeMin, restaurant.preptimeMax)
            }
        }

    val name: String
        get() = restaurant.name

    val distance: String?
        get() {
            // Until the location provider has a last known fix, distance is null.
            val userLocation = LocationProvider.shared.lastLocation ?: return null
            val results = floatArrayOf(0f, 0f, 0f)
            Location.distanceBetween(
                restaurant.latitude,
                restaurant.longitude,
                userLocation.latitude,
                userLocation.longitude,
                results
            )
            // distanceBetween writes metres into results[0], so dividing by 1000 gives kilometres.
            val distance = results[0] / 1000.toDouble()

            return TextUtils.roundDistance(distance)
        }

    val maxPoints: Int
        get() = restaurant.loyalityMax

    val currentPoints: Int
        get() = restaurant.loyalty

}
