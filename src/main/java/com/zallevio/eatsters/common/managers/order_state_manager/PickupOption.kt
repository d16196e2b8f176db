/*
 * Models how an order is collected: eating in (possibly at a booked table or with booked seats),
 * to go, drive-in, or at a train seat. Each case maps to a title string and an icon.
 * orderPickupOption turns an OrderHistory into one of these cases by checking its fields in a
 * fixed priority. It relies on serverValue, which gives a reservation code only for DriveIn.
 */
package com.zallevio.eatsters.common.managers.order_state_manager

import android.content.Context
import android.graphics.drawable.Drawable
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.model.order_history.OrderHistory

sealed class PickupOption {
    /**
     * Returns true only for ToGo and DriveIn; Here and Train give false.
     */
    fun toBox() = when (this) {
            is Here -> false
            is Train -> false
            else -> true
        }

    /**
     * Only DriveIn has a server code.
     */
    fun serverValue() = when (this) {
            is DriveIn -> ReservationType.DRIVE_IN.value
            else -> null
        }

    class Here(val placeNumber: Int?, val bookedSeats: Int?) : PickupOption()

    object ToGo : PickupOption()

    object DriveIn : PickupOption()

    class Train(val vagonNumber: Int, val placeNumber: Int) : PickupOption()

    fun title(context: Context): String = context.getString(
        when (this) {
            is Here -> {
                // placeNumber is checked before bookedSeats, so Here(5, 2) gets the booked-table
                // title.
                when {
                    placeNumber != null -> R.string.pickup_method_booked_table
                    bookedSeats != null -> R.string.pickup_method_reservation
                    else -> R.string.eat_in
                }
            }

            is DriveIn -> R.string.drive_in

            is ToGo -> R.string.to_go

            is Train -> R.string.pickup_method_booked_table // Same title as Eat in booked table
        }
    )

    /**
     * Get appropriate icon depending on this delivery option
     */
    fun iconRes(context: Context): Drawable? =
        context.getDrawable(
            when (this) {
                is ToGo -> R.drawable.ic_pickup_option_to_go

                is Here -> {
                    when {
                        placeNumber != null -> R.drawable.ic_booked_table
                        bookedSeats != null -> R.drawable.ic_booked_seats

                        else -> R.drawable.ic_pickup_option_eat_in
                    }
                }

                is Train -> R.drawable.ic_carriage_seat_active
                is DriveIn -> R.drawable.ic_drive_in
            }
        )
}

fun OrderHistory.orderPickupOption(): PickupOption = when {
    // The checks run in priority order: a drive-in code (ReservationType.DRIVE_IN, 4) wins over
    // every other field, and a wagon number wins over a table number.
    pickUpOption == PickupOption.DriveIn.serverValue() -> PickupOption.DriveIn

    // For example, wagon 3 with table 12 gives Train(3, 12); a wagon with no table gives Train(3,
    // -1).
    wagonNumber != null -> PickupOption.Train(wagonNumber!!, tableNumber ?: -1)

    tableNumber != null -> PickupOption.Here(tableNumber, null)

    bookedSeats != null -> PickupOption.Here(null, bookedSeats)

    else -> PickupOption.ToGo
}
