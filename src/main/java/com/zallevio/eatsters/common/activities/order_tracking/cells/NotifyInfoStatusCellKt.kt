@file:JvmName("NotifyInfoStatusCellKt")

package com.zallevio.eatsters.common.activities.order_tracking.cells

import com.zallevio.eatsters.common.activities.order_tracking.ConfirmationStatus
import com.zallevio.eatsters.common.activities.order_tracking.NotifyInfoStatus

fun NotifyInfoStatus.isFirstStepCompleted() = ConfirmationStatus(this.order).isStepCompleted
/**
 * Any status but these two, unknown ones included, counts as pending.
 */
fun NotifyInfoStatus.isStepCompleted() =
    this.order.status == "waitingToPickup" || this.order.status == "done"
