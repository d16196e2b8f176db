@file:JvmName("ActivityModuleKt")

package com.zallevio.eatsters.common.di

import com.zallevio.eatsters.common.fragments.all_restaurants.AllRestaurantsViewModel
import com.zallevio.eatsters.common.fragments.all_restaurants.SubscribeRestaurantUseCase
import com.zallevio.eatsters.common.fragments.all_restaurants.use_cases.GetAllRestaurantsUseCase
import com.zallevio.eatsters.common.fragments.all_restaurants.use_cases.GetKioskRestaurantsUseCase
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val activityModule = module {
    // routio must be passed with parametersOf when the view model is requested; the three use
    // cases must be declared in a loaded module.
    viewModel { (routio: String) ->
        val garuc: GetAllRestaurantsUseCase = get()
        val gkruc: GetKioskRestaurantsUseCase = get()
        val sruc: SubscribeRestaurantUseCase = get()
        AllRestaurantsViewModel(
            routio,
            garuc,
            gkruc,
            sruc
        )
    }
}
