/*
 * Callbacks for a phone change that succeeded or was canceled.
 */
package com.zallevio.eatsters.common.dialogs

interface ChangePhoneNumberDialogListener {
    fun onPhoneNumberUpdatedSuccessFully()
    fun onPhoneNumberDialogCanceled()
}
