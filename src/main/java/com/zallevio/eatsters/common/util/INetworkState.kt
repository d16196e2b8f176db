/*
 * Contract for querying connectivity and for registering listeners that are told when it changes.
 */
package com.zallevio.eatsters.common.util

interface INetworkState {
    val isOnline: Boolean
    val isOffline: Boolean
    val isWifi: Boolean

    fun addListener(listener: NetworkChangeListener): Unit
    fun removeListener(listener: NetworkChangeListener): Unit
}
