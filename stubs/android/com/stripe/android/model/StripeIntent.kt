// Stand-in for Stripe's StripeIntent (stripe-android; billing, so replaced: see com.stripe.android.Stripe).
package com.stripe.android.model

/**
 * Stripe's StripeIntent declares more members, such as paymentMethodTypes; this stub has only
 * these three.
 */
interface StripeIntent {
    val id: String?
    val clientSecret: String?
    val status: Status?

    enum class Status(val code: String) {
        Canceled("canceled"),
        Processing("processing"),
        RequiresAction("requires_action"),
        RequiresConfirmation("requires_confirmation"),
        RequiresPaymentMethod("requires_payment_method"),
        Succeeded("succeeded"),
        RequiresCapture("requires_capture");

        override fun toString(): String = code
    }
}
