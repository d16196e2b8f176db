/*
 * Holds the restaurant info texts and the isTrain flag for display.
 */
package com.zallevio.eatsters.common.activities.order_overview.partials

class SCRestaurantInfoModel(
    val restaurantName: String = "",
    val restaurantAddress: String = "",
    val distance: String = "",
    val isTrain: Boolean = false
)
