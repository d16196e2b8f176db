package com.zallevio.eatsters.common.helpers

/**
 * Location update settings, changeable at runtime
 */
class LocationUpdatesRepo {
    var timeSettings = DEF_TIME // in seconds
    var distanceSettings: Int = DEF_DISTANCE // in meters

    companion object {
        const val DEF_TIME = 600
        const val DEF_DISTANCE = 500
    }

    fun time(): Long {
        // Seconds to milliseconds, e.g. 600 gives 600000. The multiplication happens in Int before
        // widening, so values above 2147483 overflow.
        return (timeSettings * 1000).toLong()
    }

    fun distance(): Float {
        // Meters, as the Float that requestLocationUpdates takes.
        return distanceSettings.toFloat()
    }
}
