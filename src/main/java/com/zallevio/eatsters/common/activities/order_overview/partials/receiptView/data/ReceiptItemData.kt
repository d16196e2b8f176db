/*
 * Models the three kinds of receipt row as a closed hierarchy. Each as-helper returns the entry
 * cast to one subtype, or null when the entry is a different subtype.
 */
package com.zallevio.eatsters.common.activities.order_overview.partials.receiptView.data

import com.zallevio.eatsters.common.activities.order_overview.ReceiptItem

sealed class ReceiptItemData {
    fun asNote(): Note? = this as? Note
    fun asOrderItem(): OrderItem? = this as? OrderItem
    fun asOrderSubItem(): OrderSubItem? = this as? OrderSubItem

    class OrderItem(val item: ReceiptItem) : ReceiptItemData() {
    }
    class OrderSubItem(val item: ReceiptItem) : ReceiptItemData() {
    }
    class Note(val note: String) : ReceiptItemData()
}
