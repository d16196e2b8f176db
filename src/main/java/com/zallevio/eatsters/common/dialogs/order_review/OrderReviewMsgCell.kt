/*
 * Binds a MsgTemplate to one list row. The msgBtn text shows the message, and its selected state
 * follows the template's selected flag.
 */
package com.zallevio.eatsters.common.dialogs.order_review

import android.view.View
import android.widget.TextView

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.PlainTableCell

class OrderReviewMsgCell (view: View): PlainTableCell<MsgTemplate>(view) {
    var msgBtn: TextView

    init {
        msgBtn = view.findViewById(R.id.msgBtn)
    }

    override fun configure(item: MsgTemplate) {
        msgBtn.text = item.msg
        msgBtn.isSelected = item.selected
    }
}
