/*
 * Callback that NetworkState invokes each time a connectivity broadcast arrives.
 */
package com.zallevio.eatsters.common.util

interface NetworkChangeListener {
    fun newtorkStateChanged()
}
