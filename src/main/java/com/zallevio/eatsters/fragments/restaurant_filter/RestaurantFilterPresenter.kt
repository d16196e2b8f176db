/*
 * Declares the presenter actions: list, toggle, switch and apply filters.
 */
package com.zallevio.eatsters.fragments.restaurant_filter

interface RestaurantFilterPresenter {
    fun filtersList(): List<FilterData>
    fun toggleFilterAt(index: Int)
    fun switchToCategoriesFilter()
    fun switchToOtherFilter()
    fun applyFilter()
}
