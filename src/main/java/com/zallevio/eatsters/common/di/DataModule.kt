/*
 * Koin module that registers one shared EatsterApiService and builds a new use case on every
 * injection. The constructor arguments are resolved by type through get(), and the all-restaurants
 * use case also takes a LastUserLocationProvider.
 */
package com.zallevio.eatsters.common.di

import com.zallevio.eatsters.common.api.EatsterApiService
import com.zallevio.eatsters.common.api.api_client.ApiClient
import com.zallevio.eatsters.common.fragments.all_restaurants.SubscribeRestaurantUseCase
import com.zallevio.eatsters.common.fragments.all_restaurants.use_cases.GetAllRestaurantsUseCase
import com.zallevio.eatsters.common.fragments.all_restaurants.use_cases.GetKioskRestaurantsUseCase
import com.zallevio.eatsters.common.fragments.restaurants.LastUserLocationProvider
import org.koin.dsl.module

val dataModule = module {

    // A single definition creates one API service and reuses it for every injection.
    single<EatsterApiService> { ApiClient.eatsterAPI() }

    factory { SubscribeRestaurantUseCase(get()) }

    factory { GetAllRestaurantsUseCase(get(), get<LastUserLocationProvider>()) }

    factory { GetKioskRestaurantsUseCase(get()) }

}
