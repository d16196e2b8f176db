package com.zallevio.eatsters.common.activities.order_tracking.cells

import com.zallevio.eatsters.common.activities.order_tracking.ConfirmationStatus

// The confirmation step is done once the restaurant has answered the order; a null status is no
// answer yet
val ConfirmationStatus.isStepCompleted: Boolean
    get() = order.status != null && order.status != "waitingForRestaurantAnswer"
