package com.zallevio.eatsters.common.di

import com.zallevio.eatsters.common.fragments.all_restaurants.AllRestaurantsViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val activityModule = module {
    // kioskId must be passed with parametersOf when the view model is requested; the three use
    // cases must be declared in a loaded module.
    viewModel { (kioskId: String) ->
        AllRestaurantsViewModel(
            kioskId,
            get(),
            get(),
            get()
        )
    }
}
