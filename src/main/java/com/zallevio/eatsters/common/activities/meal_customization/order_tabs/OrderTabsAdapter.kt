/*
 * Adapter for the order tabs that creates OrderTabCell holders from a copy of the given list and
 * tracks the selected tab. Item view types choose between the regular layout and the add-more
 * layout. The delegate is held only through a WeakReference. updateSelectedIndex rewrites each
 * model's selected flag and then redraws every row.
 */
package com.zallevio.eatsters.common.activities.meal_customization.order_tabs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.PlainTableAdapter

import java.lang.ref.WeakReference

class OrderTabsAdapter(items: List<OrderTabDataModel>, delegate: OrderTabsAdapterDelegate) :
    PlainTableAdapter<OrderTabCell, OrderTabDataModel>(ArrayList(items)) {

    var selectedIndex = 0

    init {
        this.delegate = WeakReference(delegate)
    }

    // View type 1 is the "add more" tab, 0 a regular order tab
    override fun getItemViewType(position: Int): Int {
        val isAdditionalItem = items?.getOrNull(position)?.isAddMoreItem ?: false

        return if (isAdditionalItem) {
            1
        } else {
            0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderTabCell {
        val view = LayoutInflater.from(parent.context).inflate(resourceId(viewType), parent, false)
        // Each tab takes 45% of the parent's width. For example, a 1080px parent gives 486px tabs,
        // so about two tabs are visible at once.
        val width = (parent.width * 0.45).toInt()
        view.layoutParams = ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT)
        // Passes 0 as the view type, which holder ignores, so both layouts get the same cell
        // class.
        return holder(view, 0)
    }

    @LayoutRes
    override fun resourceId(viewType: Int): Int {
        return if (viewType == 1) {
            R.layout.order_tabs_add_more_cell
        } else {
            R.layout.order_tabs_cell
        }
    }

    override fun holder(view: View, viewType: Int): OrderTabCell {
        return OrderTabCell(view)
    }

    /**
     * An index outside the list leaves every tab unselected.
     */
    fun updateSelectedIndex(newIndex: Int) {
        selectedIndex = newIndex
        items?.forEachIndexed { index, orderTabModel ->
            orderTabModel.selected = selectedIndex == index
        }
        notifyDataSetChanged()
    }

}
