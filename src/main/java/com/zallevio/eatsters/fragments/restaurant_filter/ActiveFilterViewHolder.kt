/*
 * Shows or hides the active-filter bar for a list of filters. An empty list hides the root view. A
 * non-empty list shows it and fills the RecyclerView with the filters.
 */
package com.zallevio.eatsters.fragments.restaurant_filter

import android.view.View
import android.widget.ImageButton

import androidx.recyclerview.widget.RecyclerView

import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.util.hide
import com.zallevio.eatsters.common.util.show

class ActiveFilterViewHolder(private val rootView: View) {
    val resetFiltersButton : ImageButton = rootView.findViewById(R.id.resetFiltersButton)
    val filtersList : RecyclerView = rootView.findViewById(R.id.filtersList)

    fun updateWithFilters(filters: List<FilterData>) {
        val hasFilters = filters.isNotEmpty()

        if(!hasFilters) {
            rootView.hide()
        } else {
            rootView.show()

            // Each call builds a new adapter over a copy of the list rather than updating the
            // existing one.
            filtersList.adapter = ActiveFiltersAdapter(filters)

            filtersList.adapter?.notifyDataSetChanged()
        }
    }
}
