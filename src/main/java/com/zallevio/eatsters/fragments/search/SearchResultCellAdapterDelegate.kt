/*
 * Callback a search list uses to report which result was tapped.
 */
package com.zallevio.eatsters.fragments.search

import com.zallevio.eatsters.common.model.SearchResult

interface SearchResultCellAdapterDelegate {
    fun didSelect(result: SearchResult)
}
