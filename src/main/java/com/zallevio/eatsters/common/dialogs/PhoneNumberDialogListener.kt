/*
 * Tells the caller whether PhoneNumberDialog saved a number or was canceled.
 */
package com.zallevio.eatsters.common.dialogs

interface PhoneNumberDialogListener {

    fun onPhoneNumberUpdatedSuccessFully()

    fun onPhoneNumberDialogCanceled()
}
