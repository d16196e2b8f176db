/*
 * Checks the shared LocationProvider against Robolectric's shadow LocationManager. With a last
 * known fix on both providers, getDeviceLocation picks the one with the smaller accuracy radius. A
 * registered listener then receives a simulated fix, and lastLocation follows it. The second test
 * walks through the failure results: RequestPermission without fine location permission,
 * LocationServiceDisabled with both providers off, and the settings dialog the nearby tab then
 * shows.
 */
package com.zallevio.eatsters.common.fragments.restaurants

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.widget.TextView
import com.zallevio.eatsters.BrowseTest
import com.zallevio.eatsters.R
import com.zallevio.eatsters.fragments.restaurants.RestaurantsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class NearbyLocationJobTest : BrowseTest() {

    /**
     * The service is fetched on each use, so the shadow it wraps is always the application's
     * current one.
     */
    private val manager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Test
    fun theMoreAccurateOfTwoFixesWinsAndLaterFixesReachTheListeners() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = fix(LocationManager.GPS_PROVIDER, 48.1440, 17.1100, 80f)
        // The last argument is the accuracy radius in metres, so the network fix at 12 should beat
        // the GPS fix at 80.
        val network = fix(LocationManager.NETWORK_PROVIDER, 48.1405, 17.1230, 12f)
        listOf(LocationManager.GPS_PROVIDER to gps, LocationManager.NETWORK_PROVIDER to network).forEach { (p, l) ->
            shadowOf(manager).setProviderEnabled(p, true)
            shadowOf(manager).setLastKnownLocation(p, l)
        }
        val result = LocationProvider.shared.getDeviceLocation() as GetLocationResult.Success
        // assertSame checks that the very object set on the provider is returned, not a copy of
        // its coordinates.
        assertSame("the smaller error radius wins", network, result.location)

        val heard = mutableListOf<Location>()
        val listener = object : LocationProviderListener {
            override fun currentLocationChanged(location: Location) { heard.add(location) }
        }
        LocationProvider.shared.startListenCurrrentLocation(listener)
        val moved = fix(LocationManager.NETWORK_PROVIDER, 48.1430, 17.1100, 5f)
        // The simulated fix reaches the listener only after the looper runs.
        shadowOf(manager).simulateLocation(moved)
        idle()
        assertEquals(listOf(48.1430 to 17.1100), heard.map { it.latitude to it.longitude })
        // The provider keeps the last fix it heard as lastLocation.
        assertSame(heard.single(), LocationProvider.shared.lastLocation)
        // LocationProvider.shared outlives the test, so the listener is removed before the next
        // test runs.
        LocationProvider.shared.stopListenCurrentLocation(listener)
    }

    @Test
    fun withoutPermissionOrLocationServicesThereIsNoFix() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertSame(GetLocationResult.RequestPermission, LocationProvider.shared.getDeviceLocation())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // Permission alone is not enough; with both providers off the result changes to
        // LocationServiceDisabled.
        assertSame(GetLocationResult.LocationServiceDisabled, LocationProvider.shared.getDeviceLocation())

        // the nearby tab then offers the location settings
        signIn()
        startMain()
        val messages = ShadowDialog.getShownDialogs().map { it.findViewById<TextView>(android.R.id.message)?.text.toString() }
        assertTrue(messages.contains(app.getString(R.string.gps_network_not_enabled)))
        // No restaurant list is loaded while there is no fix.
        assertTrue(RestaurantsFragment.restaurants == null)
    }
}
