/*
 * Outcomes posted by MealCustomizationOrderHistoryViewModel: Fetched flags skipped items, and
 * Error holds an ApiException or the code -1.
 */
package com.zallevio.eatsters.common.fragments.meal_customization

sealed class OrderHistoryViewState {
    class Fetched(val isIncomplete: Boolean) : OrderHistoryViewState()
    class RestaurantClosed: OrderHistoryViewState()
    class RestaurantIsInMenuMode: OrderHistoryViewState()
    class Error(val message: Any) : OrderHistoryViewState()
}
