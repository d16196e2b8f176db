/*
 * Callback for a dismissal; unlike cancel, every implementer must provide onDismiss.
 */
package com.zallevio.eatsters.common.fragments.base

interface DismisListener {
    fun onDismiss()
}
