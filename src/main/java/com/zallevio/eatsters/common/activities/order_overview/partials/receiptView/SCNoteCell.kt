/*
 * Binds a note entry from the receipt list into the note label; for any entry that is not a note,
 * the label is left as it was.
 */
package com.zallevio.eatsters.common.activities.order_overview.partials.receiptView

import android.view.View
import android.widget.TextView

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.activities.order_overview.partials.receiptView.data.ReceiptItemData
import com.zallevio.eatsters.common.adapter.PlainTableCell

class SCNoteCell(view: View) : PlainTableCell<ReceiptItemData>(view) {

    val noteLabel = view.findViewById<TextView>(R.id.noteLabel)

    override fun configure(item: ReceiptItemData) {
        val noteData = item.asNote()
        if (noteData != null) {
            noteLabel.text = noteData.note
        }
    }
}
