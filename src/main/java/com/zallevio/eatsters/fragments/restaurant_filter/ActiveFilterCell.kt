/*
 * Binds one active filter's name to a label: an Int name is used as a string resource id, a String
 * as literal text.
 */
package com.zallevio.eatsters.fragments.restaurant_filter

import android.view.View
import android.widget.TextView

import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.adapter.PlainTableCell

class ActiveFilterCell(view: View) : PlainTableCell<FilterData>(view) {
    val titleLabel : TextView = view.findViewById(R.id.titleLabel)

    override fun configure(item: FilterData) {
        // Names of any other type leave the label's previous text in place.
        when(item.name) {
            is Int -> titleLabel.setText(item.name)
            is String -> titleLabel.text = item.name
        }
    }
}
