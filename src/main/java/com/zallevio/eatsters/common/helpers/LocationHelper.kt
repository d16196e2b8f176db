/*
 * Holds the shared location update settings and answers whether the GPS provider is enabled, using
 * the application context unless another is passed.
 */
package com.zallevio.eatsters.common.helpers

import android.content.Context
import android.location.LocationManager
import android.util.Log
import com.zallevio.eatsters.common.DependencyProvider

object LocationHelper {
    val settings = LocationUpdatesRepo()

    fun context(): Context = DependencyProvider.app().applicationContext

    fun isGpsServicesAvailable(context: Context = this.context()): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var gpsIsEnabled = false
        try {
            assert(locationManager != null)
            // Any exception from the provider query is logged and reported as false.
            gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (ex: Exception) {
            Log.d("LOCATION_SERVICE", ex.message ?: "")
        }

        return gpsIsEnabled
    }
}
