/*
 * Registers one shared LocationProvider, also resolvable as LastUserLocationProvider; both lookups
 * return that same shared instance.
 */
package com.zallevio.eatsters.common.di

import com.zallevio.eatsters.common.fragments.restaurants.LastUserLocationProvider
import com.zallevio.eatsters.common.fragments.restaurants.LocationProvider
import org.koin.dsl.module

val applicationModule = module {

    single<LocationProvider> { LocationProvider.shared }
    factory { LocationProvider.shared as LastUserLocationProvider }
}
