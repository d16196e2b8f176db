/*
 * Status row for the order confirmation step, built around the tracked order.
 */
package com.zallevio.eatsters.common.activities.order_tracking

import com.zallevio.eatsters.common.model.order_history.OrderHistory

class ConfirmationStatus(order: OrderHistory) : TrackStatus(order)
