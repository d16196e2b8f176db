/*
 * Immutable event payload pairing a restaurant id with a meal id.
 */
package com.zallevio.eatsters.common.events

class MealDealEvent(val restaurantId: Int, val mealId: Int) {
}
