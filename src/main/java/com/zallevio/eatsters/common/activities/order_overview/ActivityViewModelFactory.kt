/*
 * Wraps the activity's default ViewModel factory in a no-argument function, read on each call
 * instead of once.
 */
package com.zallevio.eatsters.common.activities.order_overview

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class ActivityViewModelFactory(
        private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
