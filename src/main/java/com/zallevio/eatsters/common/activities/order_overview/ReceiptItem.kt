package com.zallevio.eatsters.common.activities.order_overview

/**
 * One line of the receipt: amount, name, unit price and the price text shown.
 */
data class ReceiptItem(val amount: Int, val name: String, val price: Double, val priceTotal: String)
