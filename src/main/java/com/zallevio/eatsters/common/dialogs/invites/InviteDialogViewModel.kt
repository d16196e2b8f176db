/*
 * Wraps an order and derives the name, restaurant and date shown for an invite.
 */
package com.zallevio.eatsters.common.dialogs.invites

import com.zallevio.eatsters.common.model.order_history.OrderHistory
import java.util.Date

class InviteDialogViewModel(
    var order: OrderHistory
){
    var userName = order.user?.nick ?: ""
    var restaurantName = order.restaurantName
    var pickupOption = ""
    /**
     * Falls back to the current time when no requested time is set, read anew on each access.
     */
    val date: Date
        get() = order.requestedTime ?: Date()
}
