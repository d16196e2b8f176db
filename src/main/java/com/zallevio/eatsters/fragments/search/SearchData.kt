/*
 * Rows of the search results list: a Header carries a SearchType, and an Item carries one
 * SearchResult.
 */
package com.zallevio.eatsters.fragments.search

import com.zallevio.eatsters.common.model.SearchResult
import com.zallevio.eatsters.common.model.SearchType

sealed class SearchData {

    class Header (
        val searchType: SearchType
    ) : SearchData()

    class Item (
        val item: SearchResult
    ) : SearchData()
}
