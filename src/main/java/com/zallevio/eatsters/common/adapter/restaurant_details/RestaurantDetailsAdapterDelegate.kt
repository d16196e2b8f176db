/*
 * Combines the restaurant info and meal cell callbacks into the single listener type the details
 * adapter holds.
 */
package com.zallevio.eatsters.common.adapter.restaurant_details

import com.zallevio.eatsters.common.adapter.nearby.MealCellDelegate
import com.zallevio.eatsters.common.adapter.restaurant_details.cells.RestaurantInfoCellDelegate

interface RestaurantDetailsAdapterDelegate: RestaurantInfoCellDelegate, MealCellDelegate
