/*
 * Extension helpers that derive a meal's happy-hour, leftover and discount state. Setting the
 * deactivation flag turns both happy-hour checks false, and the countdown and percentage helpers
 * read the happy-hour end time and price.
 */
package com.zallevio.eatsters.common.adapter.restaurant_details.data

import com.zallevio.eatsters.common.model.Meal
import java.util.Date

fun Meal.hasActiveHappyHours(): Boolean {
    return happyHour != null && !isDeactivatedActiveHappyHour && happyHour!!.isActive()
}

fun Meal.hasHappyHours(): Boolean {
    // Unlike hasActiveHappyHours, this ignores whether the happy hour is currently active.
    return happyHour != null && !isDeactivatedActiveHappyHour
}

fun Meal.deactivateHappyHour() {
    isDeactivatedActiveHappyHour = true
}

fun Meal.happyHourPrice(): Double {
    return happyHour?.price ?: 0.0
}

fun Meal.hasSomeDiscount(): Boolean {
    return hasActiveLeftOver() || isBundle || hasActiveHappyHours()
}

fun Meal.hasActiveLeftOver(): Boolean {
    return isLeftover && leftoverPortions > 0
}

fun Meal.happyHourTimeLeft(): String {
    if (happyHour?.isActive() != true) {
        return ""
    }
    // Example: 3,725,000 ms remaining gives 3725 s, which splits into 1 h, 2 min and 5 s and is
    // formatted "01:02:05".
    val remainingTime = happyHour!!.endTime.time - (Date().time)
    val total = remainingTime / 1000
    val hour = total / 3600
    val min = (total % 3600) / 60
    val sec = (total % 3600) % 60
    return "${hour.timeString()}:${min.timeString()}:${sec.timeString()}"
}

fun Meal.happyHoursDiscount(): Int {
    return if (originalPrice > 0) {
        // toInt truncates, so the discount rounds up: a price of 6.66 on 10.0 gives 66, so the
        // discount is 34; with no happy hour the price is 0.0 and the discount is 100.
        100 - (happyHourPrice() * 100.0 / originalPrice).toInt()
    } else {
        100
    }
}

/** Two-digit, zero-padded form of the value. */
fun Long.timeString(): String {
    return if (this < 10) {
        "0$this"
    } else {
        "$this"
    }
}
