/*
 * Formats dates for display and transport. Each formatter getter builds a new SimpleDateFormat in
 * the default locale on every access, so callers never share one instance. userFriendlyString
 * labels a date falling today or tomorrow with a localized word plus the time, and prints the full
 * date and time otherwise.
 */
package com.zallevio.eatsters.common.util.date_utils

import android.content.Context
import android.text.format.DateUtils
import com.zallevio.eatsters.common.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateHelper {
    companion object {
        val transportFormatter: SimpleDateFormat
            get() = SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss.SSSZZZ", Locale.getDefault())

        val timeFormatter: SimpleDateFormat
            get() = SimpleDateFormat("HH:mm", Locale.getDefault())

        val dateFormatter: SimpleDateFormat
            get() = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())

        val dateTimeFormatter: SimpleDateFormat
            get() = SimpleDateFormat("dd.MM.yyyy - HH:mm", Locale.getDefault())
    }
}

fun Date.userFriendlyString(context: Context): String {
    return when {
        DateUtils.isToday(this.time) -> {
            context.getString(R.string.today_title) + ", " + DateHelper.timeFormatter.format(this)
        }
        this.isTomorrow() -> {
            context.getString(R.string.tomorrow_title) + ", " + DateHelper.timeFormatter.format(this)
        }
        else -> {
            DateHelper.dateTimeFormatter.format(this)
        }
    }
}


fun Date.isTomorrow(): Boolean {
    // Shifting back one day turns the today test into a tomorrow test: 09:00 tomorrow minus 24
    // hours is 09:00 today.
    return DateUtils.isToday(this.time - DateUtils.DAY_IN_MILLIS)
}
