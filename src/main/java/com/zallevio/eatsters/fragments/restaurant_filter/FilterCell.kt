/*
 * Binds one selectable filter row. The name appears as a string resource when it is an Int, or as
 * literal text when it is a String. The selected flag switches an overlay and the check mark icon.
 */
package com.zallevio.eatsters.fragments.restaurant_filter

import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.adapter.PlainTableCell
import com.zallevio.eatsters.common.util.makeInvisible
import com.zallevio.eatsters.common.util.show

class FilterCell(view: View) : PlainTableCell<FilterData>(view) {
    private val selectionOverlay : View = view.findViewById(R.id.selectionOverlay)
    val titleLabel : TextView = view.findViewById(R.id.titleLabel)
    val checkMarkButton : ImageButton = view.findViewById(R.id.checkMarkButton)

    override fun configure(item: FilterData) {
        when(item.name) {
            is Int -> titleLabel.setText(item.name)
            is String -> titleLabel.text = item.name
        }

        // Both branches set the overlay and the icon, so a reused row never keeps the previous
        // item's selection state.
        if(item.selected) {
            selectionOverlay.show()
            checkMarkButton.setImageResource(R.drawable.ic_active_checkmark)
        } else {
            selectionOverlay.makeInvisible()
            checkMarkButton.setImageResource(R.drawable.ic_inactive_checkmark)
        }
    }
}
