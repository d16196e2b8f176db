/*
 * Contract for a source of active-order states that listeners can observe, refresh or poll.
 */
package com.zallevio.eatsters.managers

interface ActiveOrdersManager {
    fun setListener(listener: ActiveOrdersManagerListener)
    fun removeListener(listener: ActiveOrdersManagerListener)

    fun refresh()
    fun stopPolling()
    fun startPolling()
}
