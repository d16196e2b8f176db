/*
 * Koin modules that wire view models, app-wide managers and a use case; Koin resolves each get()
 * by type from the loaded modules when a view model is first requested.
 */
package com.zallevio.eatsters.di

import com.zallevio.eatsters.DependencyProvider
import com.zallevio.eatsters.activities.tabs.ActiveOrdersStateViewModel
import com.zallevio.eatsters.common.util.INetworkState
import com.zallevio.eatsters.common.util.NetworkState
import com.zallevio.eatsters.fragments.all_restaurants.AllRestaurantsTabViewModel
import com.zallevio.eatsters.fragments.all_restaurants.use_cases.GetFilteredRestaurantsUseCase
import com.zallevio.eatsters.fragments.restaurant_filter.SearchFilterManager
import com.zallevio.eatsters.managers.ActiveOrdersManager
import com.zallevio.eatsters.managers.ActiveOrdersManagerImpl
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val eatsterAppActivityModule = module {

    // The places client comes straight from DependencyProvider, not from Koin, and is fetched
    // again on each view model creation.
    viewModel { AllRestaurantsTabViewModel(get(), get(), get(), get(), DependencyProvider.placesClient()) }
    viewModel { ActiveOrdersStateViewModel(get(), get()) }

}

val eatsterAppApplicationModule = module {

    // The single hands out the existing shared instance, so Koin and direct
    // SearchFilterManager.shared callers see one object.
    single<SearchFilterManager> { SearchFilterManager.shared }
    // Being a factory, this calls NetworkState.shared() again on every injection.
    factory<INetworkState> { NetworkState.shared() }
    // One instance per Koin container, so every consumer shares its order state.
    single<ActiveOrdersManager> { ActiveOrdersManagerImpl(get()) }
}

val eatsterAppDataModule = module {
    // Each injection builds a new use case.
    factory { GetFilteredRestaurantsUseCase(get())  }
}
