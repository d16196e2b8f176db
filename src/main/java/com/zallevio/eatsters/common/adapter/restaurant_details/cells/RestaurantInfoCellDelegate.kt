/*
 * Receives taps from RestaurantInfoCell; toggling working hours does nothing by default.
 */
package com.zallevio.eatsters.common.adapter.restaurant_details.cells

import com.zallevio.eatsters.common.model.Restaurant

interface RestaurantInfoCellDelegate {
    fun toggleWorkTimeList() {}
    fun loyaltyTapped(restaurant: Restaurant)
}
