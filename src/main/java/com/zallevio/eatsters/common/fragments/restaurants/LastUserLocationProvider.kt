/*
 * Supplies a non-null Coordinates value to callers that need a location.
 */
package com.zallevio.eatsters.common.fragments.restaurants

interface LastUserLocationProvider {

    fun lastOrDefLocations(): Coordinates
}
