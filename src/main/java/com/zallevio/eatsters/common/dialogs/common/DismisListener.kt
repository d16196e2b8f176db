/*
 * Notified by BSFullScreenFragment when its dialog is dismissed, before the fragment's own
 * handling.
 */
package com.zallevio.eatsters.common.dialogs.common

interface DismisListener {
    fun onDismiss()
}
