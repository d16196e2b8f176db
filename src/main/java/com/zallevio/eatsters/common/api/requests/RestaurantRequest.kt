package com.zallevio.eatsters.common.api.requests

/**
 * lastTimeRequested and withSales are declared outside the constructor, so equals, hashCode, copy
 * and toString ignore them.
 */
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
