/*
 * Returns, on each call, the host activity's ViewModelStore, so ViewModels kept there outlive the
 * fragment; throws when detached.
 */
package com.zallevio.eatsters.fragments.restaurants

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProvider(private val fragment: Fragment) : () -> ViewModelStore {
    override operator fun invoke(): ViewModelStore {
        val activity = fragment.requireActivity()
        return activity.viewModelStore
    }
}
