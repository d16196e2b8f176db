/*
 * Turns a cell selection into toggleFilterAtIndex(position), so implementers supply only the index
 * handler.
 */
package com.zallevio.eatsters.fragments.restaurant_filter

import com.zallevio.eatsters.common.adapter.PlainTableDelegate

interface RestaurantsFilterAdapterDelegate: PlainTableDelegate<FilterCell,FilterData> {
    override fun didSelect(cell: FilterCell, item: FilterData, position: Int) {
        this.toggleFilterAtIndex(position)
    }

    fun toggleFilterAtIndex(index: Int)
}
