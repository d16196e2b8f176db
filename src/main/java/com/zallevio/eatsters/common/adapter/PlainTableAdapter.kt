/*
 * Base RecyclerView adapter: subclasses choose the layout and the holder, and the base inflates
 * the view, binds each item through the cell's configure, and passes clicks on to a weakly held
 * delegate. Null items show as an empty list. updateList puts in a copy of the new list and
 * refreshes either with a diff, when diffCallback supplies one, or all at once.
 */
package com.zallevio.eatsters.common.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

abstract class PlainTableAdapter<T : PlainTableCell<D>, D>(var items: ArrayList<D>? = null) : RecyclerView.Adapter<T>() {

    var delegate: WeakReference<PlainTableDelegate<T, D>>? = null

    abstract fun resourceId(viewType: Int): Int

    abstract fun holder(view: View, viewType: Int): T

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): T {
        val view = LayoutInflater.from(parent.context).inflate(resourceId(viewType), parent, false)
        return holder(view, viewType)
    }

    override fun getItemCount(): Int {
        return this.items?.size ?: 0
    }

    open fun getItem(position: Int): D? {
        // Returns null for positions out of range, such as NO_POSITION (-1), which skips the bind
        // or the click.
        return this.items?.getOrNull(position)
    }

    override fun onBindViewHolder(holder: T, position: Int) {
        this.getItem(position)?.let { item ->
            onCustomBindViewHolder(holder, item, position)
        }
    }

    open fun onCustomBindViewHolder(holder: T, data: D, position: Int) {
        holder.configure(data)
        // only set the delegate/adapter for click if the class doesn't implement a custom delegate
        if (!hasCustomDelegate()) {
            holder.itemView.setOnClickListener {
                // The position is read at click time because it may have moved since binding; the
                // data bound earlier is what gets passed on.
                val index = holder.adapterPosition
                this.getItem(index)?.let {
                    this.delegate?.get()?.didSelect(holder, data, index)
                }
            }
            holder.itemView.setOnLongClickListener {
                val index = holder.adapterPosition
                this.delegate?.get()?.longPressDidSelect(holder, data, index)
                // Returning true consumes the long press, so no click follows it.
                true
            }
        }
    }

    open fun hasCustomDelegate(): Boolean {
        return false
    }

    /**
     * Null means no diff, so updateList falls back to notifyDataSetChanged.
     */
    open fun diffCallback(oldList: List<D>, newList: List<D>): DiffUtil.Callback? {
        return null
    }

    fun updateList(list: List<D>) {
        val changes = diffCallback(this.items ?: arrayListOf(), list)
        if (changes != null) {
            // The diff is computed against the old items before they are replaced.
            val result = DiffUtil.calculateDiff(changes)
            // The new copy replaces the old list, which is left as it is: it may be the list passed
            // in, or the caller's.
            this.items = ArrayList(list)
            result.dispatchUpdatesTo(this)
        } else {
            this.items = ArrayList(list)
            notifyDataSetChanged()
        }
    }
}
