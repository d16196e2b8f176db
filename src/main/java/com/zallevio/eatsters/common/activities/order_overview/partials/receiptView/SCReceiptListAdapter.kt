/*
 * Sorts receipt entries into three kinds of row and, for each kind, supplies a layout and a cell
 * class that binds it. getItemViewType turns an entry into an enum ordinal, and resourceId and
 * holder turn that number back into a layout and a holder. All three branch on the same ordinals,
 * so they stay consistent with each other. Any unrecognised value falls through to the note row.
 */
package com.zallevio.eatsters.common.activities.order_overview.partials.receiptView

import android.view.View

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.activities.order_overview.partials.receiptView.cells.SCOrderItemCell
import com.zallevio.eatsters.common.activities.order_overview.partials.receiptView.cells.SCOrderSubItemCell
import com.zallevio.eatsters.common.activities.order_overview.partials.receiptView.data.ReceiptItemData
import com.zallevio.eatsters.common.adapter.PlainTableAdapter
import com.zallevio.eatsters.common.adapter.PlainTableCell

class SCReceiptListAdapter(items: List<ReceiptItemData>) : PlainTableAdapter<PlainTableCell<ReceiptItemData>, ReceiptItemData>(
    ArrayList(items)
) {
    /**
     * The ordinals of these constants are the view-type numbers, so reordering the constants
     * renumbers the types in all three methods at once.
     */
    enum class CellType {
        ORDER_ITEM_CELL,
        ORDER_SUB_ITEM_CELL,
        NOTE_CELL,
    }

    override fun getItemViewType(position: Int): Int {
        // A null list or an out-of-range position gives null here, which reaches the else branch
        // and is treated as a note, just like a real Note entry.
        return when(items?.getOrNull(position)) {
            is ReceiptItemData.OrderItem -> CellType.ORDER_ITEM_CELL.ordinal
            is ReceiptItemData.OrderSubItem -> CellType.ORDER_SUB_ITEM_CELL.ordinal
            else -> CellType.NOTE_CELL.ordinal
        }
    }

    override fun resourceId(viewType: Int) = when(viewType) {
        CellType.ORDER_ITEM_CELL.ordinal -> R.layout.item_sc_receipt_order_item_cell
        CellType.ORDER_SUB_ITEM_CELL.ordinal -> R.layout.item_sc_receipt_order_sub_item_cell
        else -> R.layout.item_sc_receipt_order_note_cell
    }

    /**
     * Must return the cell class that matches the layout resourceId chose for the same viewType,
     * because each cell looks up its labels by id in that layout.
     */
    override fun holder(view: View, viewType: Int) = when(viewType) {
        CellType.ORDER_ITEM_CELL.ordinal -> SCOrderItemCell(view)
        CellType.ORDER_SUB_ITEM_CELL.ordinal -> SCOrderSubItemCell(view)
        else -> SCNoteCell(view)
    }
}
