/*
 * Outcome posted to the search screen: grouped rows on success, or an error code.
 */
package com.zallevio.eatsters.fragments.search

sealed class SearchViewState {
    class Success(val results: List<SearchData>) : SearchViewState()
    class Error(val message: Any) : SearchViewState()
}
