/*
 * Sealed base holding the order that every tracking status row displays.
 */
package com.zallevio.eatsters.common.activities.order_tracking

import com.zallevio.eatsters.common.model.order_history.OrderHistory

sealed class TrackStatus(val order: OrderHistory)
