// Stand-in for Stripe's PaymentIntentResult (stripe-android; billing, so replaced: see Stripe.kt).
package com.stripe.android

import com.stripe.android.model.PaymentIntent

class PaymentIntentResult(val intent: PaymentIntent)
