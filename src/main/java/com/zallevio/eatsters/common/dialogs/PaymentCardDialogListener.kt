/*
 * Receives how the payment dialog ended: no choice, Google Pay, or a new card.
 */
package com.zallevio.eatsters.common.dialogs

interface PaymentCardDialogListener {
    fun onPaymentCardDialogDismissed(result: AddNewPaymentMethodResult)

}
