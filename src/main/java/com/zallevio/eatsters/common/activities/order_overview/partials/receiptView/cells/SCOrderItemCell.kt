/*
 * Fills a top-level order row with quantity, name and total price. The list entry is first
 * unwrapped to an order item, and other kinds of entry are ignored.
 */
package com.zallevio.eatsters.common.activities.order_overview.partials.receiptView.cells

import android.view.View
import android.widget.TextView

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.activities.order_overview.ReceiptItem
import com.zallevio.eatsters.common.activities.order_overview.partials.receiptView.data.ReceiptItemData
import com.zallevio.eatsters.common.adapter.PlainTableCell

class SCOrderItemCell(view: View) : PlainTableCell<ReceiptItemData>(view) {

    val amountLabel = view.findViewById<TextView>(R.id.amountLabel)
    val nameLabel = view.findViewById<TextView>(R.id.nameLabel)
    val priceLabel = view.findViewById<TextView>(R.id.priceLabel)

    override fun configure(item: ReceiptItemData) {
        // Sub-items and notes give null here, so the labels keep their previous text.
        item.asOrderItem()?.let {
            configure(it.item)
        }
    }

    fun configure(item: ReceiptItem) {
        // The quantity gets a trailing x, so an amount of 3 is shown as 3x.
        amountLabel.text = "${item.amount}x"
        nameLabel.text = item.name
        priceLabel.text = item.priceTotal
    }
}
