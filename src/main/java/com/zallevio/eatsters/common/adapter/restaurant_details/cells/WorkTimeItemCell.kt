/*
 * Binds one row of the working-hours list: the day name and its time range. Both labels are shown
 * in bold when the row is today, and a closed label replaces an empty range.
 */
package com.zallevio.eatsters.common.adapter.restaurant_details.cells

import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.PlainTableCell
import com.zallevio.eatsters.common.adapter.restaurant_details.data.WorkingTimeItem

class WorkTimeItemCell(view: View) : PlainTableCell<WorkingTimeItem>(view) {

    val dayNameLabel: TextView = view.findViewById(R.id.dayNameLabel)
    val timeRangeLabel: TextView = view.findViewById(R.id.timeRangeLabel)

    override fun configure(item: WorkingTimeItem) {
        dayNameLabel.text = item.dayName

        // Both branches set the typeface on both labels, so a row never keeps a bold style from an
        // earlier configure call on the same view.
        if (item.isToday) {
            dayNameLabel.typeface = Typeface.DEFAULT_BOLD
            timeRangeLabel.typeface = Typeface.DEFAULT_BOLD
        }
        else {
            dayNameLabel.typeface = Typeface.DEFAULT
            timeRangeLabel.typeface = Typeface.DEFAULT
        }

        if (item.timeRange.isNotEmpty()) {
            timeRangeLabel.text = item.timeRange
        } else {
            timeRangeLabel.setText(R.string.restaurant_closed)
        }

    }
}
