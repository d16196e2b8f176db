/*
 * Registers each view model with a network state source on creation and unregisters it in
 * onCleared. The change callback is empty until a subclass overrides it.
 */
package com.zallevio.eatsters.common.fragments.base

import androidx.lifecycle.ViewModel
import com.zallevio.eatsters.common.util.INetworkState
import com.zallevio.eatsters.common.util.NetworkChangeListener
import com.zallevio.eatsters.common.util.NetworkState

open class BaseViewModel(val networkState: INetworkState = NetworkState.shared()) : ViewModel(), NetworkChangeListener {
    init {
        networkState.addListener(this)
    }

    override fun newtorkStateChanged() {

    }

    override fun onCleared() {
        super.onCleared()
        networkState.removeListener(this)
    }
}
