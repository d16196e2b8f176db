/*
 * Turns a list of filters into rows inflated from the active-filter cell layout, each bound by an
 * ActiveFilterCell. The list is copied into a new ArrayList.
 */
package com.zallevio.eatsters.fragments.restaurant_filter

import android.view.View

import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.adapter.PlainTableAdapter

class ActiveFiltersAdapter(items: List<FilterData>) : PlainTableAdapter<ActiveFilterCell, FilterData>(ArrayList(items)) {
    override fun holder(view: View, viewType: Int): ActiveFilterCell {
        return ActiveFilterCell(view)
    }

    override fun resourceId(viewType: Int): Int {
        return R.layout.item_active_filter_cell
    }
}
