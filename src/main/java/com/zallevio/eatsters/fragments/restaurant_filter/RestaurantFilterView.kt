/*
 * Declares the callbacks a presenter uses to update the filter screen.
 */
package com.zallevio.eatsters.fragments.restaurant_filter

interface RestaurantFilterView {
    fun showLoading()
    fun reloadData()
    fun updateCountLabel(count: Int)
    fun showFailedToFetchCategories()
    fun showFailedToUpdateCount()
}
