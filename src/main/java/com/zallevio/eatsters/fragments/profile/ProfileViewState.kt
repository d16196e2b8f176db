/*
 * Models three profile screen states: fetched subscriptions, loading, or an error value; isError
 * is true only for Error.
 */
package com.zallevio.eatsters.fragments.profile

import com.zallevio.eatsters.common.model.Subscribe

sealed class ProfileViewState {
    class Fetched(val subscribes: List<Subscribe>) : ProfileViewState()
    class Loading(val show: Boolean = true) : ProfileViewState()
    class Error(val message: Any) : ProfileViewState()

    val isError: Boolean
        get() = this is Error
}
