package com.zallevio.eatsters.common.api.requests

import android.location.Location
import com.zallevio.eatsters.common.helpers.LocationHelper

fun RestaurantRequest.asLocation(): Location {
    val location = Location("")

    // Missing coordinates fall back to 0.0, so an unset request yields the point 0,0.
    location.latitude = this.latitude ?: 0.0
    location.longitude = this.longitude ?: 0.0

    return location
}

fun RestaurantRequest.isOutDated(): Boolean {
    return System.currentTimeMillis() - lastTimeRequested > LocationHelper.settings.time()
}
