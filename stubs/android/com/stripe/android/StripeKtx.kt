// Stand-in for stripe-android's coroutine extension createPaymentMethod (billing, so replaced: see Stripe.kt).
package com.stripe.android

import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams

@Suppress("UNUSED_PARAMETER")
suspend fun Stripe.createPaymentMethod(
    paymentMethodCreateParams: PaymentMethodCreateParams,
    idempotencyKey: String? = null,
    stripeAccountId: String? = null
): PaymentMethod = createPaymentMethodSynchronous(paymentMethodCreateParams)
