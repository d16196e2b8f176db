/*
 * Callback invoked when the user confirms the update prompt.
 */
package com.zallevio.eatsters.common.dialogs

interface ForceAppUpdateDialogListener {
    fun updateApp()
}
