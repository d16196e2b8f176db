/*
 * Status row for the drive-in step, added only for drive-in orders.
 */
package com.zallevio.eatsters.common.activities.order_tracking

import com.zallevio.eatsters.common.model.order_history.OrderHistory

class DriveInStatus(order: OrderHistory) : TrackStatus(order)
