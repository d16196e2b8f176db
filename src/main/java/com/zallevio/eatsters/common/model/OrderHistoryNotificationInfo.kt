package com.zallevio.eatsters.common.model

/**
 * The "order" extra of an order notification (JSON); only the order id is used.
 */
data class OrderHistoryNotificationInfo(val id: Int)
