/*
 * One filter entry; name is a string resource id or literal text.
 */
package com.zallevio.eatsters.fragments.restaurant_filter

data class FilterData(
    val id: String,
    val name: Any,
    var selected: Boolean,
    var filterType: FilterType
)
