/*
 * Callback that receives each new active-orders state from the manager.
 */
package com.zallevio.eatsters.managers

interface ActiveOrdersManagerListener {
    fun onActiveOrdersStateChanged(state: ActiveOrdersState)
}
