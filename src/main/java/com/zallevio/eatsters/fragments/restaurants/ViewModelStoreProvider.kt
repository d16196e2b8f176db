/*
 * Defers choosing the store owner: each call runs ownerProducer anew and returns that owner's
 * ViewModelStore.
 */
package com.zallevio.eatsters.fragments.restaurants

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreProvider(private val ownerProducer: () -> ViewModelStoreOwner) : () -> ViewModelStore {
    override operator fun invoke(): ViewModelStore {
        return ownerProducer().viewModelStore
    }
}
