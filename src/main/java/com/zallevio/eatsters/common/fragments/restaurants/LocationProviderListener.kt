/*
 * Callback through which LocationProvider hands each new device fix to registered listeners.
 */
package com.zallevio.eatsters.common.fragments.restaurants

import android.location.Location

interface LocationProviderListener {
    fun currentLocationChanged(location: Location)
}
