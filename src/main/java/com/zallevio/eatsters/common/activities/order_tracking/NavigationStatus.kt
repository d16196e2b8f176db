/*
 * Status row for navigation, used when there is no festival mode or table number.
 */
package com.zallevio.eatsters.common.activities.order_tracking

import com.zallevio.eatsters.common.model.order_history.OrderHistory

class NavigationStatus(order: OrderHistory) : TrackStatus(order)
