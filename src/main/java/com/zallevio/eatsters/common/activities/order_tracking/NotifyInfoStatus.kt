/*
 * Status row for notify info, used for festival or table orders.
 */
package com.zallevio.eatsters.common.activities.order_tracking

import com.zallevio.eatsters.common.model.order_history.OrderHistory

class NotifyInfoStatus(order: OrderHistory) : TrackStatus(order)
