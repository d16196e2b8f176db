/*
 * The four payment choices; only savedCard carries data, the card itself.
 */
package com.zallevio.eatsters.common.dialogs

import com.stripe.android.model.PaymentMethod

sealed class PaymentMethodType {
    class savedCard(val card: PaymentMethod): PaymentMethodType()
    object newCard: PaymentMethodType()
    object googlePay: PaymentMethodType()
    object none: PaymentMethodType()
}
