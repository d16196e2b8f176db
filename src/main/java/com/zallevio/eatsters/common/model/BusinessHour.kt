/*
 * Holds one weekday's opening and closing times, given in epoch seconds. It converts them into a
 * WorkingTimeItem that has a localized day name, an "HH:mm - HH:mm" range and a flag for today.
 */
package com.zallevio.eatsters.common.model

import com.google.gson.annotations.SerializedName
import com.zallevio.eatsters.common.adapter.restaurant_details.data.WorkingTimeItem
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

data class BusinessHour(
    var day: Int = -1,
    @SerializedName("opentime")
    var openTime: Long,
    @SerializedName("closetime")
    var closeTime: Long
) : Serializable

fun BusinessHour.asWorkTimeItem(): WorkingTimeItem {
    val today = Calendar.getInstance()
    // Calendar weekdays run from 1 (Sunday) to 7, so day 0 matches a Sunday.
    val isToday = day == today.get(Calendar.DAY_OF_WEEK) - 1
    today.set(Calendar.DAY_OF_WEEK, day + 1)
    val dayName = SimpleDateFormat(
        "EEEE",
        Locale.getDefault()
    ).format(today.time)
    // When both times are zero or negative, the hours text is left empty.
    if (openTime <= 0 && closeTime <= 0) return WorkingTimeItem(dayName, "", isToday)

    // Seconds are multiplied by 1000 to give milliseconds, and the time is formatted in the
    // device's default time zone.
    val openTime = Date(openTime * 1000L)
    val openTimeText = SimpleDateFormat(
        "HH:mm",
        Locale.getDefault()
    ).format(openTime)
    val closeTime = Date(closeTime * 1000L)
    val closeTimeText = SimpleDateFormat(
        "HH:mm",
        Locale.getDefault()
    ).format(closeTime)
    return WorkingTimeItem(dayName, "$openTimeText - $closeTimeText", isToday)
}
