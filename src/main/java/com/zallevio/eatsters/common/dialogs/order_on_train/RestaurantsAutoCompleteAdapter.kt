/*
 * Supplies the dropdown rows for an autocomplete field of train-pickup restaurants held by a
 * TrainsManager. It starts from a copy of the manager's current trains. The filter asks the
 * manager for name matches off the main thread and swaps them in on the main thread. getCount,
 * getItem and getView all read the list shown at that moment, so rows always match the latest
 * published filter.
 */
package com.zallevio.eatsters.common.dialogs.order_on_train

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import com.zallevio.eatsters.common.model.Restaurant

class RestaurantsAutoCompleteAdapter(
    mContext: Context,
    val trainsManager: TrainsManager
) : ArrayAdapter<Restaurant>(mContext, android.R.layout.simple_dropdown_item_1line), Filterable {
    /**
     * Rows currently shown. Filtering replaces it with a new list rather than editing it in place.
     */
    var resultList: ArrayList<Restaurant>? = null

    init {
        resultList = ArrayList()
        // Copies trains as they are right now. If loadTrains has not finished yet, the list starts
        // empty until the next filter runs, because filtering reads the manager's trains at that
        // time.
        resultList!!.addAll(trainsManager.trains)
    }

    override fun getCount(): Int {
        return if (resultList.isNullOrEmpty()) 0 else resultList!!.size
    }

    override fun getItem(position: Int): Restaurant? {
        // Returns null only when the list is empty. A position past the end of a non-empty list is
        // passed straight to the list.
        return if (resultList.isNullOrEmpty()) null else resultList!![position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView: View? = convertView
        val holder: ViewHolder
        // Inflates a row only when there is none to reuse. The TextView is kept in the view's tag,
        // so a recycled row skips findViewById.
        if (convertView == null) {
            holder = ViewHolder()
            convertView = LayoutInflater.from(context).inflate(
                android.R.layout.simple_dropdown_item_1line, parent, false
            )
            holder.text = convertView.findViewById<View>(android.R.id.text1) as TextView
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        // Indexes resultList directly, so the position must come from the current getCount.
        val restaurant = resultList!![position]
        bindView(holder, restaurant, position)
        return convertView!!
    }

    private fun bindView(viewHolder: ViewHolder, restaurant: Restaurant, position: Int) {
        if (!resultList.isNullOrEmpty()) {
            viewHolder.text?.text = restaurant.name
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            protected override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                // A null constraint leaves resultList as it was and publishes zero results.
                // Built apart: this runs off the main thread, where the dropdown reads resultList.
                if (constraint != null) {
                    val filtered = ArrayList<Restaurant>()
                    // Matching is left to TrainsManager.autocomplete, a case-insensitive substring
                    // test on each restaurant's name.
                    filtered.addAll(trainsManager.autocomplete(constraint.toString()))
                    results.values = filtered
                    results.count = filtered.size
                }
                return results
            }

            protected override fun publishResults(
                constraint: CharSequence?,
                results: FilterResults?
            ) {
                // The filtered list becomes resultList here, on the main thread. No matches
                // invalidates the data set; otherwise rows are redrawn from resultList.
                @Suppress("UNCHECKED_CAST")
                (results?.values as? ArrayList<Restaurant>)?.let { resultList = it }
                if (results != null && results.count > 0) {
                    notifyDataSetChanged()
                } else {
                    notifyDataSetInvalidated()
                }
            }
        }
    }

    /**
     * Holds text1 of simple_dropdown_item_1line for one row.
     */
    class ViewHolder {
        var text: TextView? = null
    }
}
