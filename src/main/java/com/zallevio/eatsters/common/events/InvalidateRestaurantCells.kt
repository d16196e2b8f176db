package com.zallevio.eatsters.common.events

/**
 * Events / Actions
 *
 */
class InvalidateRestaurantCells {

}
