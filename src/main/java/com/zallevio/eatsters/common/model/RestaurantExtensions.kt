/*
 * Extension functions derive status, prices, loyalty and ordering choices from Restaurant and
 * OrderHistory fields. The pickup checks all read availablePickupOptions, which builds the list
 * once through generateAvailablePickupOptions and reuses it while pickupOptions is non-null.
 * businessHoursSorted caches its reordered list through setSortedBusinessHours in the same way.
 */
package com.zallevio.eatsters.common.model

import com.zallevio.eatsters.common.adapter.restaurant_details.data.hasSomeDiscount
import com.zallevio.eatsters.common.managers.order_state_manager.PickupOptionType
import com.zallevio.eatsters.common.managers.order_state_manager.ReservationType
import com.zallevio.eatsters.common.model.order_history.OrderHistory
import com.zallevio.eatsters.common.util.Constants
import com.zallevio.eatsters.common.view.RestaurantState

fun Restaurant.restaurantState(): RestaurantState {
    // Less than an hour before closing counts as closing soon
    if (isActive && isOpen && todayClosingAt - System.currentTimeMillis() > 3600000) {
        return RestaurantState.OPENED
    }
    if (isActive && isOpen) {
        return RestaurantState.CLOSING_SOON
    }
    // Reached only when not both active and open: an active but closed restaurant and an inactive
    // closed one are CLOSED, so BUSY means open but inactive.
    return if (isActive || !isOpen) RestaurantState.CLOSED else RestaurantState.BUSY
}

/**
 * Runs only for COVID special behavior. discount is a multiplier on fullPrice, e.g. fullPrice 10
 * and discount 0.8 give price 8. Meals for which hasSomeDiscount is true are left untouched, side
 * dishes included.
 */
fun Restaurant.updateMealPrices(saveOldPrice: Boolean, discount: Float) {
    if (meals != null && specialBehavior == Constants.COVID) {
        for (meal in meals) {
            if (!meal.hasSomeDiscount()) {
                // Saving first keeps the undiscounted base in fullPrice; without saving, price is
                // recomputed from the existing fullPrice instead of the current price.
                if (saveOldPrice) {
                    meal.fullPrice = meal.price
                }

                meal.price = meal.fullPrice * discount

                meal.sideDishCategories?.let {
                    for (category in it) {
                        // Only active side dishes are repriced.
                        for (sideDish in category.activeSideDishes()) {
                            if (saveOldPrice) {
                                sideDish.fullPrice = sideDish.price
                            }

                            sideDish.price = sideDish.fullPrice * discount
                        }
                    }
                }
            }
        }
    }
}

fun Restaurant.hasLoyaltyProgram() = loyalityMax > 0

/**
 * The loyalityMax guard matters: with a maximum of 0, loyalty >= 0 would otherwise always count as
 * a gift.
 */
fun Restaurant.hasGift() = loyalityMax > 0 && loyalty >= loyalityMax

fun OrderHistory.hasLoyaltyProgram(): Boolean {
    return restaurant?.hasLoyaltyProgram() ?: false
}

fun Restaurant.canAcceptOrders(): Boolean = (this.isOpen && this.isActive)

fun OrderHistory.isDriveInOrder(): Boolean {
    return pickUpOption != null &&
            pickUpOption == ReservationType.DRIVE_IN.value
}

val Restaurant.isDigitalMenuMode: Boolean
    get() = availablePickupOptions().isEmpty()

fun Restaurant.hasTrain(): Boolean = availablePickupOptions().contains(PickupOptionType.TRAIN)

fun Restaurant.hasDriveIn(): Boolean = availablePickupOptions().contains(PickupOptionType.DRIVE_IN)

fun Restaurant.hasEatIn(): Boolean = availablePickupOptions().contains(PickupOptionType.EAT_IN)

fun Restaurant.hasToGo(): Boolean = availablePickupOptions().contains(PickupOptionType.TO_GO)

/**
 * Compares against the option's deliveryOptionValue; null deliveryOptions yields false.
 */
fun Restaurant.hasPickupOption(pickupOption: PickupOptionType): Boolean =
    deliveryOptions?.contains(pickupOption.deliveryOptionValue()) ?: false

/**
 * Requires a non-empty businessHours list, because removeAt(0) throws on an empty one.
 */
fun Restaurant.businessHoursSorted() : List<BusinessHour> {
    sortedBusinessHours?.let {
        return it
    }

    val sortedBusinessHours = mutableListOf<BusinessHour>()
    sortedBusinessHours.addAll(businessHours)
    // Rotates the first entry to the end, e.g. [A, B, C] becomes [B, C, A].
    sortedBusinessHours.add(sortedBusinessHours.removeAt(0))

    setSortedBusinessHours(sortedBusinessHours)

    return sortedBusinessHours
}

fun Restaurant.availablePickupOptions(): List<PickupOptionType> {
    if (pickupOptions == null) {
        pickupOptions = generateAvailablePickupOptions()
    }
    return pickupOptions
}

/**
 * The first matching case wins. No delivery options gives an empty list, which makes
 * isDigitalMenuMode true. Options that are only QRCODE once KIOSK is ignored, e.g. [KIOSK,
 * QRCODE], give just EAT_IN. Festival mode gives just TO_GO.
 */
fun Restaurant.generateAvailablePickupOptions(): List<PickupOptionType> {
    val hasNoDeliveryOptions = { deliveryOptions?.isEmpty() ?: true }

    val isSingleQrCodeOption = {
        deliveryOptions
            ?.filter { it != PickupOptionType.KIOSK.deliveryOptionValue() }
            ?.let { qrCodeOption ->
                qrCodeOption.size == 1 &&
                        qrCodeOption.contains(
                            PickupOptionType.QRCODE.deliveryOptionValue())
            } ?: false
    }

    val hasTrainOption = { hasPickupOption(PickupOptionType.TRAIN) }

    val hasDriveInOption = { hasPickupOption(PickupOptionType.DRIVE_IN) }

    val hasEatInOption = { hasPickupOption(PickupOptionType.EAT_IN) }

    val hasToGoOption = { hasPickupOption(PickupOptionType.TO_GO) }

    val allOptions = mutableListOf<PickupOptionType>()

    when {
        hasNoDeliveryOptions() -> { return allOptions }
        
        isSingleQrCodeOption() -> return listOf(PickupOptionType.EAT_IN)
        
        isFestivalMode -> return listOf(PickupOptionType.TO_GO)
    }

    // The list is otherwise built in the fixed order TRAIN, EAT_IN, TO_GO, DRIVE_IN.
    if (hasTrainOption()) {
        allOptions.add(PickupOptionType.TRAIN)
    }

    if (hasEatInOption()) {
        allOptions.add(PickupOptionType.EAT_IN)
    }

    if (hasToGoOption()) {
        allOptions.add(PickupOptionType.TO_GO)
    }

    if (hasDriveInOption()) {
        allOptions.add(PickupOptionType.DRIVE_IN)
    }

    return allOptions
}

/**
 * Without a wagon number the stored flag decides. Wagon 1 is never self service. A name starting
 * with "RK" also excludes wagon 2, e.g. wagon 2 gives false for such a name and true otherwise.
 */
fun Restaurant.isRestaurantHasSelfService(wagonNumber: Int?): Boolean {
    if (wagonNumber == null) {
        return isSelfService
    }

    val isHotCounter = name.startsWith("RK") && (wagonNumber == 1 || wagonNumber == 2)
    if (isHotCounter) {
        return false
    }

    return wagonNumber != 1
}
