/*
 * Carries restaurant search and paging parameters, converts the coordinates to an Android
 * Location, and checks the last request time against LocationHelper settings.
 */
package com.zallevio.eatsters.common.api.requests

import android.location.Location
import com.zallevio.eatsters.common.helpers.LocationHelper

data class RestaurantRequest(
    /** Search parameters  */
    var latitude: Double? = null,
    var longitude: Double? = null,
    var address: String? = null,
    var radius: Int? = 5,
    var categories: List<String> = emptyList(),
    var pickupTypes: List<String> = emptyList(),
    /** Retrieval parameters  */
    var perPage: Int = 20,
    var isUserLocation: Boolean = false,


    ) {
    /* Time in milliseconds */
    var lastTimeRequested: Long = 0L
    var withSales: Boolean = false
}

fun RestaurantRequest.asLocation(): Location {
    val location = Location("")

    // Missing coordinates fall back to 0.0, giving a Location at 0,0.
    location.latitude = this.latitude ?: 0.0
    location.longitude = this.longitude ?: 0.0

    return location
}

fun RestaurantRequest.isOutDated(): Boolean {
    // An unset lastTimeRequested of 0 makes the elapsed time equal the current clock time.
    return System.currentTimeMillis() - lastTimeRequested > LocationHelper.settings.time()
}
