// Stand-in for Stripe's PaymentMethodCreateParams (stripe-android; billing, so replaced: see
// com.stripe.android.Stripe): what a PaymentMethod is created from, a card or a Google Pay result.
package com.stripe.android.model

import org.json.JSONObject

class PaymentMethodCreateParams private constructor(
    val card: Card?,
    val billingDetails: PaymentMethod.BillingDetails?,
    val googlePayPaymentData: JSONObject?
) {
    class Card(
        internal val number: String,
        internal val expMonth: Int,
        internal val expYear: Int,
        internal val cvc: String
    )

    companion object {
        @JvmStatic
        fun create(card: Card, billingDetails: PaymentMethod.BillingDetails? = null): PaymentMethodCreateParams =
            PaymentMethodCreateParams(card, billingDetails, null)

        @JvmStatic
        fun createFromGooglePay(googlePayPaymentData: JSONObject): PaymentMethodCreateParams =
            PaymentMethodCreateParams(null, null, googlePayPaymentData)
    }
}
