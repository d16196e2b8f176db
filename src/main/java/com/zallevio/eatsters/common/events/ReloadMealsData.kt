package com.zallevio.eatsters.common.events

/**
 * Signals that meals data should get reloaded
 */
class ReloadMealsData(val restaurantId: Int? = null) {
}
