/*
 * Connects a list of MsgTemplate to PlainTableAdapter. It inflates item_order_review_msg_cell for
 * every view type and wraps each row in an OrderReviewMsgCell.
 */
package com.zallevio.eatsters.common.dialogs.order_review

import android.view.View

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.PlainTableAdapter

import java.lang.ref.WeakReference

class OrderReviewMsgsAdapter(items: ArrayList<MsgTemplate>, delegate: OrderReviewMsgsAdapterDelegate): PlainTableAdapter<OrderReviewMsgCell, MsgTemplate>(items) {

    init {
        // Kept through a WeakReference, so the adapter does not keep the delegate alive. Whoever
        // passes it in must hold its own reference.
        delegate.let { this.delegate = WeakReference(it) }
    }

    override fun resourceId(viewType: Int): Int {
        return R.layout.item_order_review_msg_cell
    }

    override fun holder(view: View, viewType: Int): OrderReviewMsgCell {
        return OrderReviewMsgCell(view)
    }
}
