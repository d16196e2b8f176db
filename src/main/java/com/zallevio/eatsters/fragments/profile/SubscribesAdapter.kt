/*
 * Shows subscription items as rows, each with a name and a follow toggle, and forwards taps to a
 * SubscribesAdapterDelegate. setDataSet replaces the whole list, and each bind rewires the row's
 * listeners to the item now shown.
 */
package com.zallevio.eatsters.fragments.profile

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.model.Subscribe
import com.zallevio.eatsters.common.view.SubscribeTextView

class SubscribesAdapter(private val delegate: SubscribesAdapterDelegate) :
    RecyclerView.Adapter<SubscribesAdapter.ViewHolder>() {

    private var dataSet: List<Subscribe> = listOf()

    @SuppressLint("NotifyDataSetChanged")
    fun setDataSet(dataSet: List<Subscribe>) {
        this.dataSet = dataSet
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_subscribe, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentItem = dataSet[position]
        holder.tvTitle.text = currentItem.name

        holder.tvFollow.init(currentItem.isSubscribed, true)
        // Listeners are reattached on every bind, so a recycled holder reports the item it now
        // shows, not the one it first held.
        holder.tvFollow.setOnClickListener {
            delegate.onItemClicked(holder.tvFollow, currentItem)
        }

        holder.tvTitle.setOnClickListener { delegate.onItemSelect(currentItem) }
        holder.itemView.setOnClickListener { delegate.onItemSelect(currentItem) }

        // Hides the divider on the last row only: with 3 items, position 2 gives 2 + 1 == 3, so
        // GONE. The else branch restores the divider on recycled holders.
        if (position + 1 == itemCount) holder.vSeparator.visibility = View.GONE
        else holder.vSeparator.visibility = View.VISIBLE

    }

    override fun getItemCount() = dataSet.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        var tvFollow: SubscribeTextView = itemView.findViewById(R.id.tvFollow)
        var vSeparator: View = itemView.findViewById(R.id.vSeparator)
    }

}
