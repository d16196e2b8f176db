/*
 * Kinds of search hits that SearchResult.searchType() can return.
 */
package com.zallevio.eatsters.common.model

enum class SearchType {
    PLACE,
    RESTAURANT,
    TRAIN,
    MEAL
}
