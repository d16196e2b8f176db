package com.zallevio.eatsters.common.activities.order_overview

import android.text.format.DateUtils

internal class OrderTimerCheck(private val activity: OrderOverviewActivity) : () -> Unit{
    override fun invoke() {
        // Once a dialog is queued, later checks return early.
        if (activity.isClosing) return

        val restaurant = activity.orderStateManager.selectedRestaurant
        if (restaurant == null) {
            activity.isClosing = true
            activity.runOnUiThread { activity.showInvalidOrderDialog() }
            return
        }

        // if the time added from adding the remaining preptime would be outside today's range
        // we need to show the restaurant closed dialog
        if (System.currentTimeMillis() + restaurant.averagePreptime * DateUtils.MINUTE_IN_MILLIS > restaurant.todayClosingAt) {

            // Set before posting so ticks arriving before the dialog shows don't queue another
            // one; for example, a preptime of 20 adds 1,200,000 ms.
            activity.isClosing = true
            activity.runOnUiThread { activity.showRestaurantClosedDialog() }
        } else {
            activity.runOnUiThread { activity.updateDefaults() }
        }
    }
}
