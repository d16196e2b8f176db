/*
 * Durations in milliseconds, e.g. 60 * 15 * 1000 = 900,000 for fifteen minutes.
 */
package com.zallevio.eatsters.common.util

object Consts {
    const val FIFTEEN_MINUTES_IN_MILLIS = 60 * 15 * 1000L

    const val THIRTY_MINUTES_IN_MILLIS = 60 * 30 * 1000L

    const val FIVE_MINUTES_IN_MILLIS = 60 * 5 * 1000L
}
