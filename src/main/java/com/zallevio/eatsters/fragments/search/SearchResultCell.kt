/*
 * Binds one row of the search list: a result row shows the result's name and the icon for its
 * type, while a header row shows the icon and a section title for that type.
 */
package com.zallevio.eatsters.fragments.search

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.adapter.PlainTableCell
import com.zallevio.eatsters.common.model.SearchType

class SearchResultCell(view: View) : PlainTableCell<SearchData>(view) {
    private val titleLabel: TextView = view.findViewById(R.id.tvTitle)
    private val icon: ImageView = view.findViewById(R.id.searchIcon)

    override fun configure(item: SearchData) {
        if (item is SearchData.Item) {
            // Result rows take their title from the result itself, not from a string resource.
            titleLabel.text = item.item.name
            configureIcon(item.item.searchType())
        } else if (item is SearchData.Header) {
            configureIcon(item.searchType)
            configureTitle(item.searchType)
        }
    }

    /**
     * The when is an expression, so it must cover every SearchType, and a new type fails to
     * compile until it gets a title here and an icon below.
     */
    private fun configureTitle(searchType: SearchType) {
        titleLabel.setText(
            when (searchType) {
                SearchType.PLACE -> R.string.header_places
                SearchType.RESTAURANT -> R.string.header_restaurants
                SearchType.MEAL -> R.string.header_meals
                SearchType.TRAIN -> R.string.trains
            }
        )
    }

    private fun configureIcon(searchType: SearchType) {
        icon.setImageResource(
            when (searchType) {
                SearchType.PLACE -> R.drawable.ic_search_place
                SearchType.RESTAURANT -> R.drawable.ic_search_restaurant
                SearchType.MEAL -> R.drawable.ic_search_meal
                SearchType.TRAIN -> R.drawable.ic_train
            }
        )
    }
}
