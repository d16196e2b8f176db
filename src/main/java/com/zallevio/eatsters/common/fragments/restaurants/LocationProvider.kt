/*
 * Tracks the device's position through one shared instance. getDeviceLocation checks the
 * fine-location permission and reads the last known fix from the GPS and network providers. It
 * keeps the better fix in lastLocation and registers locationListener with the provider that
 * produced it. Each later fix from that registration overwrites lastLocation and is passed to
 * every registered LocationProviderListener. Adding a listener does not start updates;
 * getDeviceLocation does. getAddressName, getLatitude, getLongitude and lastOrDefLocations all
 * read lastLocation, and lastOrDefLocations falls back to a fixed coordinate pair.
 */
package com.zallevio.eatsters.common.fragments.restaurants

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.helpers.LocationHelper
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

class LocationProvider: LastUserLocationProvider {
    companion object {
        /**
         * A single process-wide instance, so the stored fix and the listener list are shared by
         * every caller that goes through shared.
         */
        val shared:LocationProvider = LocationProvider()
    }

    var lastLocation: Location? = null
    /**
     * A copy-on-write list lets listeners register or unregister from inside a callback while
     * onLocationChanged is iterating, without a ConcurrentModificationException.
     */
    private var listeners = CopyOnWriteArrayList<LocationProviderListener>()

    fun startListenCurrrentLocation(listener: LocationProviderListener) {
        // A duplicate registration is ignored, so each listener is notified once per fix.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun stopListenCurrentLocation(listener: LocationProviderListener) {
        try {
            listeners.remove(listener)
            // removeUpdates acts on the one shared locationListener, so after this call no fix
            // reaches any listener until getDeviceLocation registers it again.
            val locationManager = context().getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
            locationManager.removeUpdates(locationListener)
        } catch (ex: SecurityException) {
            ex.printStackTrace()
        }
    }

    /**
     * One listener object serves every provider registration, which lets the update lambdas below
     * remove the previous registration before adding a new one.
     */
    val locationListener = object: LocationListener {
        override fun onLocationChanged(location: Location) {
            lastLocation = location
            listeners.forEach {
                it.currentLocationChanged(location)
            }
        }
        override fun onStatusChanged(s: String, i: Int, bundle: Bundle) { }
        override fun onProviderDisabled(s: String) { }
        override fun onProviderEnabled(s: String) { }
    }

    private fun context() = DependencyProvider.appContext()

    /**
     * Returns a cached fix at once when one exists and keeps updates running on the provider that
     * produced it. Otherwise it registers for updates, preferring GPS, and returns
     * WaitingToObtainLocation, so the fix arrives later through the listeners.
     */
    fun getDeviceLocation(): GetLocationResult {
        try {
            if (!checkLocationPermission()) {
                return GetLocationResult.RequestPermission
            }
            val locationManager = context().getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return GetLocationResult.LocaionManagerError
            val isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

            var gpsLocation: Location? = null
            var networkLocation: Location? = null
            // These are the interval in milliseconds and the minimum distance in metres; with the
            // default settings, 600 s becomes 600000 ms and 500 m becomes 500f.
            val locationUpdateTime = LocationHelper.settings.time()
            val locationUpdateDistance = LocationHelper.settings.distance()

            // Removing first means only one provider is registered with locationListener at a
            // time.
            val gpsLocationUpdate = {
                locationManager.removeUpdates(locationListener)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationUpdateTime, locationUpdateDistance, locationListener)
            }
            val networkLocationUpdate = {
                locationManager.removeUpdates(locationListener)
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locationUpdateTime, locationUpdateDistance, locationListener)
            }
            if (!isGPSEnabled && !isNetworkEnabled) {
                return GetLocationResult.LocationServiceDisabled
            }
            if (isGPSEnabled) {
                gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            }
            if (isNetworkEnabled) {
                networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            }
            // gps and network ready at once, pick one by comparing accuracy
            if (gpsLocation != null && networkLocation != null) {
                // Accuracy is a radius in metres, so smaller is better; on a tie, such as 20
                // against 20, the network fix wins.
                if (gpsLocation.accuracy < networkLocation.accuracy) {
                    lastLocation = gpsLocation
                    gpsLocationUpdate()
                    return GetLocationResult.Success(lastLocation)
                } else {
                    lastLocation = networkLocation
                    networkLocationUpdate()
                    return GetLocationResult.Success(lastLocation)
                }
            }
            // only gps location ready
            if (gpsLocation != null) {
                lastLocation = gpsLocation
                gpsLocationUpdate()
                return GetLocationResult.Success(lastLocation)
            }
            // only alternative (network) location ready
            if (networkLocation != null) {
                lastLocation = networkLocation
                networkLocationUpdate()
                return GetLocationResult.Success(lastLocation)
            }
            // no location ready, start updates
            if (isGPSEnabled) {
                gpsLocationUpdate()
            } else if (isNetworkEnabled) {
                networkLocationUpdate()
            }
            return GetLocationResult.WaitingToObtainLocation

        } catch (exception: SecurityException) {
            // Any SecurityException from the provider calls is reported as LocaionManagerError
            // rather than RequestPermission.
            exception.printStackTrace()
            return GetLocationResult.LocaionManagerError
        }
    }

    /**
     * Runs a blocking reverse-geocode of lastLocation that asks for one result. It returns null
     * when there is no fix, when the lookup throws IOException or when no address comes back.
     */
    fun getAddressName(): Address? {
        var address: Address? = null
        lastLocation?.let {
            val geocoder = Geocoder(context(), Locale.getDefault())
            var addresses: MutableList<Address>? = null
            try {
                addresses = geocoder.getFromLocation(it.latitude, it.longitude, 1);
            } catch (exception: IOException) {
                exception.printStackTrace()
            }
            addresses?.let {
                address = it.firstOrNull()
            }
        }
        return address
    }

    fun getLatitude() = lastLocation?.latitude
    fun getLongitude() = lastLocation?.longitude

    /**
     * Only fine location is checked, the same single permission that requestLocationPermissions
     * asks for.
     */
    fun checkLocationPermission(): Boolean {
        return DependencyProvider.app().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    fun requestLocationPermissions(activity: Activity) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1);
    }

    /* Location data providing */
    private val defLocation = Coordinates(48.7163857, 21.2610746)
    /**
     * Unlike getDeviceLocation, this takes a GPS fix whenever one is present, with no accuracy
     * comparison against the network fix.
     */
    override fun lastOrDefLocations(): Coordinates {
        // Before any screen has read the device, the device's last known fix is taken, without
        // registering for updates (this may run off the main thread).
        val location = lastLocation ?: if (!checkLocationPermission()) null else
            (context().getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.let {
                it.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: it.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            }
        // Both values come from one fix, so they are either both real or both default.
        return Coordinates(location?.latitude ?: defLocation.lat, location?.longitude ?: defLocation.lon)
    }
}
