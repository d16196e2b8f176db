/*
 * Holds a latitude and longitude pair, compared by value.
 */
package com.zallevio.eatsters.common.fragments.restaurants

data class Coordinates(
    val lat: Double,
    val lon: Double
)
