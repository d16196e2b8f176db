// Stand-in for Stripe's Stripe client (stripe-android, billing: the real one needs Stripe's servers).
// A card's PaymentMethodCreateParams becomes a PaymentMethod with the card's brand and last four
// digits, which the app stores and shows; a Google Pay one fails, Google Pay never being ready here.
// Confirming a payment answers unpaid: the result, handed to the activity's onActivityResult as the
// real SDK's relay screen does, gives onPaymentResult a PaymentIntent in status RequiresPaymentMethod
// (the card was not charged). Only test code may set confirmAnswersPaid, which makes it Succeeded.
package com.stripe.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting
import com.stripe.android.model.CardBrand
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentIntent
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.android.model.StripeIntent
import java.lang.reflect.InvocationTargetException
import java.util.UUID

class Stripe(context: Context, publishableKey: String) {

    init {
        require(publishableKey.isNotBlank()) { "Invalid Publishable Key: You must use a valid Stripe API key to make a Stripe API request." }
        require(!publishableKey.startsWith("sk_")) { "Invalid Publishable Key: You are using a secret key instead of a publishable one." }
    }

    fun confirmPayment(activity: Activity, confirmPaymentIntentParams: ConfirmPaymentIntentParams) {
        val status = if (confirmAnswersPaid) StripeIntent.Status.Succeeded else StripeIntent.Status.RequiresPaymentMethod
        val data = Intent()
            .putExtra(EXTRA_CLIENT_SECRET, confirmPaymentIntentParams.clientSecret)
            .putExtra(EXTRA_STATUS, status.name)
        Handler(Looper.getMainLooper()).post {
            if (!activity.isFinishing && !activity.isDestroyed) {
                deliverResult(activity, PAYMENT_REQUEST_CODE, Activity.RESULT_OK, data)
            }
        }
    }

    /** Returns false for request codes that are not this client's. */
    fun onPaymentResult(requestCode: Int, data: Intent?, callback: ApiResultCallback<PaymentIntentResult>): Boolean {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null) return false
        val clientSecret = data.getStringExtra(EXTRA_CLIENT_SECRET)
        val status = data.getStringExtra(EXTRA_STATUS)?.let { StripeIntent.Status.valueOf(it) }
        callback.onSuccess(PaymentIntentResult(PaymentIntent(clientSecret?.substringBefore("_secret_"), clientSecret, status)))
        return true
    }

    fun createPaymentMethod(
        paymentMethodCreateParams: PaymentMethodCreateParams,
        idempotencyKey: String? = null,
        stripeAccountId: String? = null,
        callback: ApiResultCallback<PaymentMethod>
    ) {
        val result = runCatching { createPaymentMethodSynchronous(paymentMethodCreateParams) }
        Handler(Looper.getMainLooper()).post {
            result.fold({ callback.onSuccess(it) }, { callback.onError(it as? Exception ?: RuntimeException(it)) })
        }
    }

    internal fun createPaymentMethodSynchronous(params: PaymentMethodCreateParams): PaymentMethod {
        val card = params.card ?: throw IllegalStateException("Google Pay is not available")
        return PaymentMethod(
            "pm_" + UUID.randomUUID().toString().replace("-", "").take(24),
            "card",
            PaymentMethod.Card(CardBrand.fromCardNumber(card.number), card.number.takeLast(4), card.expMonth, card.expYear)
        )
    }

    companion object {
        const val API_VERSION = "2020-03-02"
        private const val PAYMENT_REQUEST_CODE = 50000
        private const val EXTRA_CLIENT_SECRET = "com.stripe.android.client_secret"
        private const val EXTRA_STATUS = "com.stripe.android.status"

        /** Billing: false, so no payment is ever made. Only test code may set it. */
        @VisibleForTesting
        @Volatile
        @JvmStatic
        var confirmAnswersPaid = false

        private fun deliverResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent) {
            val onActivityResult = Activity::class.java.getDeclaredMethod(
                "onActivityResult", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Intent::class.java)
            onActivityResult.isAccessible = true
            try {
                onActivityResult.invoke(activity, requestCode, resultCode, data)
            } catch (e: InvocationTargetException) {
                throw e.cause ?: e
            }
        }
    }
}
