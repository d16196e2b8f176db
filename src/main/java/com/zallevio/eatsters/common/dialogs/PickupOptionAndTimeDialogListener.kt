/*
 * Callback receiving the confirmed pickup time in milliseconds and its label.
 */
package com.zallevio.eatsters.common.dialogs

import android.util.Pair

interface PickupOptionAndTimeDialogListener {
    fun updatePickupAndTimeOption(timeOption: Pair<Long, String>)
}
