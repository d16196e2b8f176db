/*
 * Receives the payment method chosen in PaymentMethodDialog.
 */
package com.zallevio.eatsters.common.dialogs

interface PaymentMethodDialogListener {
    fun onPaymentMethodChanged(paymentMethod: PaymentMethodType)
}
