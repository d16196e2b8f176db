package com.zallevio.eatsters.common.util.date_utils

import java.text.SimpleDateFormat
import java.util.Locale

class DateHelper {
    companion object {
        /**
         * Each access builds a new formatter because SimpleDateFormat is not thread-safe. ZZZ
         * gives an offset such as +0200.
         */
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
