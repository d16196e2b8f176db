/*
 * Narrows the generic row-selection callback to messages. The default didSelect drops the cell and
 * the position and hands only the MsgTemplate to didSelectMsg.
 */
package com.zallevio.eatsters.common.dialogs.order_review

import com.zallevio.eatsters.common.adapter.PlainTableDelegate

interface OrderReviewMsgsAdapterDelegate: PlainTableDelegate<OrderReviewMsgCell, MsgTemplate> {
    fun didSelectMsg(msg: MsgTemplate)

    override fun didSelect(cell: OrderReviewMsgCell, item: MsgTemplate, position: Int) {
        didSelectMsg(item)
    }
}
