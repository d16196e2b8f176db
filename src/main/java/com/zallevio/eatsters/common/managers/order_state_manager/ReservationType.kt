/*
 * Reservation kinds with their numeric codes; PickupOption.serverValue reads DRIVE_IN's code.
 */
package com.zallevio.eatsters.common.managers.order_state_manager

enum class ReservationType(val value: Int) {
    ALL(0),
    TOGO(1),
    HERE(2),
    DRIVE_IN(4)
}
