/*
 * Enumerates the pickup options. Each one maps to a string resource for display and to the fixed
 * value sent to the server. Here carries an optional place number that neither mapping uses.
 */
package com.zallevio.eatsters.fragments.restaurant_filter

import com.zallevio.eatsters.R

sealed class PickupOptionFilterItem {
    object ToGo : PickupOptionFilterItem()
    object DriveIn : PickupOptionFilterItem()
    class Here(val placeNumber: Int?) : PickupOptionFilterItem()
    object Train : PickupOptionFilterItem()

    val title : Int get() = when(this) {
        is ToGo -> R.string.to_go
        is DriveIn -> R.string.drive_in
        is Here -> R.string.eat_in
        is Train -> R.string.trains
    }

    val serverStringValue : String get() = when(this) {
        is ToGo -> "to_go"
        is DriveIn -> "drive_in"
        is Here -> "seat"
        is Train -> "train"
    }
}
