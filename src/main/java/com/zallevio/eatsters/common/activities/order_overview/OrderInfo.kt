/*
 * Holds request items and receipt text that orderItemList builds.
 */
package com.zallevio.eatsters.common.activities.order_overview

import com.zallevio.eatsters.common.api.Requests

class OrderInfo {
    var orderItemList = mutableListOf<Requests.OrderItem>()
    var itemsOnReceipt: String = ""
}
