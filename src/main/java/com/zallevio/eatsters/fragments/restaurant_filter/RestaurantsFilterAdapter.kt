/*
 * Binds FilterData rows into FilterCell views inflated from item_filter_cell and forwards
 * check-mark taps, with the row's position, to the delegate. The delegate is held weakly, so once
 * it is gone, taps do nothing.
 */
package com.zallevio.eatsters.fragments.restaurant_filter

import android.view.View
import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.adapter.PlainTableAdapter
import java.lang.ref.WeakReference

class RestaurantsFilterAdapter(items: ArrayList<FilterData>, delegate: RestaurantsFilterAdapterDelegate) : PlainTableAdapter<FilterCell,FilterData>(items) {
    init {
        this.delegate = WeakReference(delegate)
    }

    override fun resourceId(viewType: Int): Int = R.layout.item_filter_cell

    override fun holder(view: View, viewType: Int): FilterCell = FilterCell(view)

    override fun onCustomBindViewHolder(holder: FilterCell, data: FilterData, position: Int) {
        super.onCustomBindViewHolder(holder, data, position)
        // The position is captured when the row is bound.
        holder.checkMarkButton.setOnClickListener { this.delegate?.get()?.didSelect(holder, data, position) }
    }
}
