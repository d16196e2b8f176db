// Stand-in for Stripe's PaymentIntent (stripe-android; billing, so replaced: see com.stripe.android.Stripe).
package com.stripe.android.model

class PaymentIntent(
    override val id: String?,
    override val clientSecret: String?,
    override val status: StripeIntent.Status?
) : StripeIntent
