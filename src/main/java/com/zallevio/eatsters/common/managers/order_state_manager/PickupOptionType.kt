/*
 * Lists the kinds of pickup option. deliveryOptionValue maps each kind to a fixed code from 1
 * (TO_GO) to 6 (TRAIN), which does not follow the declaration order.
 */
package com.zallevio.eatsters.common.managers.order_state_manager

enum class PickupOptionType {
    EAT_IN, DRIVE_IN, TO_GO, KIOSK, QRCODE, TRAIN;

    fun deliveryOptionValue(): Int {
        return when (this) {
            PickupOptionType.TO_GO -> 1
            PickupOptionType.EAT_IN -> 2
            PickupOptionType.DRIVE_IN -> 3
            PickupOptionType.KIOSK -> 4
            PickupOptionType.QRCODE -> 5
            PickupOptionType.TRAIN -> 6
        }
    }
}
