/*
 * Base RecyclerView adapter that works with a sticky-header item decoration. Attaching to a
 * RecyclerView removes any existing StickHeaderItemDecoration and installs a fresh one built on
 * this adapter, which is kept only through a weak reference. Subclasses supply view types, header
 * layouts and which positions are headers. The decoration asks getHeaderPositionForItem for the
 * header above a row, and reload refreshes the decoration before the adapter.
 */
package com.application.j1w.fragments.stickyheader

import androidx.recyclerview.widget.RecyclerView
import com.zallevio.eatsters.common.fragments.meal_customization.cells.stickyheader.StickHeaderItemDecoration
import java.lang.ref.WeakReference

abstract class StickHeaderRecyclerViewAdapter<D> : RecyclerView.Adapter<RecyclerView.ViewHolder>(), StickHeaderItemDecoration.StickyHeaderInterface {
    var decoration: WeakReference<StickHeaderItemDecoration>? = null
    private val mData: MutableList<D> = ArrayList()
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Clearing earlier decorations keeps repeated attaches from stacking several header
        // drawers on one list.
        cleanOldDecorations(recyclerView)
        this.decoration = null
        StickHeaderItemDecoration(this).let {
            this.decoration = WeakReference(it)
            recyclerView.addItemDecoration(it)
        }
    }

    private fun cleanOldDecorations(recyclerView: RecyclerView) {
        // Matches are collected first and removed afterwards, because removing inside the index
        // loop would shift later decorations and skip some.
        val oldDecorations = ArrayList<StickHeaderItemDecoration?>()
        for (i in 0 until recyclerView.itemDecorationCount) {
            val itemDecoration = recyclerView.getItemDecorationAt(i)
            if (itemDecoration is StickHeaderItemDecoration)
                oldDecorations.add(itemDecoration)
        }
        for (stickyRecyclerHeadersDecoration in oldDecorations) {
            recyclerView.removeItemDecoration(stickyRecyclerHeadersDecoration!!)
        }
    }

    override fun getItemCount(): Int {
        return mData.size;
    }

    /**
     * Walks backward from itemPosition to the nearest header and returns 0 when none is found;
     * with headers at 0 and 5, item 7 checks 7, 6, 5 and returns 5.
     */
    override fun getHeaderPositionForItem(itemPosition: Int): Int {
        var headerPosition = 0
        var currentPosition = itemPosition
        do {
            if (isHeader(currentPosition)) {
                headerPosition = currentPosition
                break
            }
            currentPosition -= 1
        } while (currentPosition >= 0)
        return headerPosition
    }


    abstract override fun getHeaderLayout(headerPosition: Int): Int

    protected fun getViewType(pos : Int) : Int {return 0}

    abstract override fun getItemViewType(position: Int): Int

    abstract override fun isHeader(itemPosition: Int): Boolean

    fun reload() {
        decoration?.get()?.notifySetDataChanged()
        notifyDataSetChanged()
    }
}
