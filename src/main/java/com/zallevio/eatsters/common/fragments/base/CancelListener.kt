/*
 * Listener for a cancel action; cancel does nothing unless an implementer overrides it.
 */
package com.zallevio.eatsters.common.fragments.base

interface CancelListener {
    fun cancel() {}
}
