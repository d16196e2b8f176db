/*
 * Outcome of adding a payment method: a Stripe card with a remember flag, Google Pay, or nothing
 * chosen.
 */
package com.zallevio.eatsters.common.dialogs

import com.stripe.android.model.Card

sealed class AddNewPaymentMethodResult {
    class NewCard(val card: Card, val remember: Boolean) : AddNewPaymentMethodResult()
    object GooglePay : AddNewPaymentMethodResult()
    object None : AddNewPaymentMethodResult()
}
