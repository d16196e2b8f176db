/*
 * Gives a Google Places client built on the app context, and initializes the Places SDK with a key
 * each time before a client is created.
 */
package com.zallevio.eatsters

import com.zallevio.eatsters.common.IDependencyProvider
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.net.PlacesClient

interface AppIDependencyProvider : IDependencyProvider  {
    fun placesClient() : PlacesClient {
        Places.initialize(appContext(), "YOUR_PLACES_API_KEY")
        return Places.createClient(appContext())
    }


}
