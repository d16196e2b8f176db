package com.zallevio.eatsters.common.managers.order_state_manager

import com.zallevio.eatsters.common.model.order_history.OrderHistory

/**
 * Check order matters: drive-in wins over everything, then wagon, table and seats. An order with
 * none of these is to-go.
 */
fun OrderHistory.orderPickupOption(): PickupOption = when {
    pickUpOption == PickupOption.DriveIn.serverValue() -> PickupOption.DriveIn

    // Train needs a non-null place, so -1 is passed when there is no table number.
    wagonNumber != null -> PickupOption.Train(wagonNumber!!, tableNumber ?: -1)

    tableNumber != null -> PickupOption.Here(tableNumber, null)

    bookedSeats != null -> PickupOption.Here(null, bookedSeats)

    else -> PickupOption.ToGo
}
