/*
 * Binds SearchData rows to SearchResultCell views. Header rows use view type 0 and the header
 * layout, and Item rows use type 1 and the list-item layout. The sticky-header base class gets the
 * same header test, and taps on items go to a weakly held delegate.
 */
package com.zallevio.eatsters.fragments.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.application.j1w.fragments.stickyheader.StickHeaderRecyclerViewAdapter
import com.zallevio.eatsters.R
import java.lang.ref.WeakReference

class SearchResultAdapter (
    var items: List<SearchData>,
    val delegate: WeakReference<SearchResultCellAdapterDelegate>
): StickHeaderRecyclerViewAdapter<SearchData>() {

    override fun getItemCount(): Int {
        return items.count()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchResultCell {
        val cell = LayoutInflater.from(parent.context).inflate(resourceId(viewType), parent, false)
        return holder(cell)
    }

    override fun getItemViewType(position: Int): Int {
        // With getOrNull, an out-of-range position counts as an item instead of throwing.
        return if (items.getOrNull(position) is SearchData.Header) 0 else 1
    }

    override fun isHeader(itemPosition: Int): Boolean {
        return items.getOrNull(itemPosition) is SearchData.Header
    }

    /**
     * Replaces the whole list, then the base class's reload refreshes the views.
     */
    fun updateList (items: List<SearchData>) {
        this.items = items
        reload()
    }

    fun holder(cell: View): SearchResultCell {
        return SearchResultCell(cell)
    }

    private fun resourceId(itemViewType: Int): Int {
        if (itemViewType == 0) {
            return R.layout.item_search_header_cell
        }
        return R.layout.item_search_list_item
    }

    override fun bindHeaderData(header: View, headerPosition: Int) {
        // Wraps the header view in a new cell and fills it from the row at headerPosition. An
        // out-of-range position leaves the view unchanged.
        items.getOrNull(headerPosition)?.let {
            val holder = holder(header)
            holder.configure(it)
            if (holder.itemView.alpha < 0.2) {
                headerPosition.dec()
            } else if (holder.itemView.alpha == 0.2f) {
                headerPosition.dec()
            } else {
                headerPosition.inc()
            }
        }
    }

    override fun getHeaderLayout(headerPosition: Int): Int {
        return R.layout.item_search_header_cell
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as? SearchResultCell
        if (holder != null) {
            items.getOrNull(position)?.let { data ->
                holder.configure(data)
                // Only Item rows get a listener. The delegate is read at tap time, so the tap does
                // nothing once the delegate has been collected.
                if (data is SearchData.Item) {
                    holder.itemView.setOnClickListener {
                        delegate.get()?.didSelect(data.item)
                    }
                }
            }
        }
    }
}
