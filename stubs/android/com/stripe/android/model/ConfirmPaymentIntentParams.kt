// Stand-in for Stripe's ConfirmPaymentIntentParams (stripe-android; billing, so replaced: see
// com.stripe.android.Stripe).
package com.stripe.android.model

class ConfirmPaymentIntentParams private constructor(
    val paymentMethodId: String,
    val clientSecret: String,
    val returnUrl: String?
) {
    companion object {
        /**
         * Stripe's version also takes further options, such as savePaymentMethod.
         */
        @JvmStatic
        fun createWithPaymentMethodId(paymentMethodId: String, clientSecret: String, returnUrl: String? = null): ConfirmPaymentIntentParams =
            ConfirmPaymentIntentParams(paymentMethodId, clientSecret, returnUrl)
    }
}
