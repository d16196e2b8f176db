/*
 * Declares a cancel callback whose default implementation does nothing.
 */
package com.zallevio.eatsters.common.dialogs.common

interface CancelListener {
    fun cancel()= Unit
}
