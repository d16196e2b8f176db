/*
 * Describes a timed price for a meal, with start and end dates and a repeat flag. isActive checks
 * the current time against that window.
 */
package com.zallevio.eatsters.common.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

data class HappyHour(
    val id: Int,
    @SerializedName("meal_id")
    val mealId: Int = 0,
    val price: Double,
    @SerializedName("start_time")
    val startTime: Date,
    @SerializedName("end_time")
    val endTime: Date,
    @SerializedName("is_repeating")
    val isRepeating: Boolean,
) : Serializable {

    /**
     * True from startTime until endTime passes, whatever isRepeating holds.
     */
    fun isActive(): Boolean {
        val now = Date().time
        // The window is half-open: an offer is active at exactly startTime but no longer at
        // endTime.
        return now >= startTime.time && now < endTime.time
    }
}
