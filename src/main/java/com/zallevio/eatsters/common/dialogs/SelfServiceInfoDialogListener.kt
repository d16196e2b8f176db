/*
 * Callback invoked when the user acknowledges the self-service information dialog.
 */
package com.zallevio.eatsters.common.dialogs

interface SelfServiceInfoDialogListener {
    fun understandAction()
}
