package com.zallevio.eatsters.common.managers.order_state_manager

import com.zallevio.eatsters.common.model.Order

/**
 * Hidden in festival mode, and when a seat, wagon or invitation already fixes how the order is
 * served.
 */
fun Order.shouldShowPickupMethodAndTimesettings(): Boolean {
    if (restaurant.isFestivalMode()) return false

    return placeNumber == null && !invitedOrder && vagonNumber == null
}

/**
 * Matches only the drive-in server code 4.
 */
fun Order.isDriveInOrder(): Boolean {
    return pickUpOption != null && pickUpOption == ReservationType.DRIVE_IN.value
}
