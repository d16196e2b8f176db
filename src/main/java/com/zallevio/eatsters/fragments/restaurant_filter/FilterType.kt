/*
 * Lists the categories a filter entry can belong to.
 */
package com.zallevio.eatsters.fragments.restaurant_filter

enum class FilterType {
    CATEGORY,
    PICKUP_OPTION,
    WITH_SALES
}
