/*
 * Hands out the activity's ViewModelStore through a no-argument function, reading it anew on every
 * call.
 */
package com.zallevio.eatsters.common.activities.order_overview

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ActivityViewModelStore(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
