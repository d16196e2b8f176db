// Stand-in for Stripe's GooglePayConfig (stripe-android; billing, so replaced: see Stripe.kt): the
// Google Pay tokenization specification naming Stripe and the publishable key.
package com.stripe.android

import android.content.Context
import org.json.JSONObject

class GooglePayConfig(context: Context) {
    private val publishableKey = PaymentConfiguration.getInstance(context).publishableKey

    val tokenizationSpecification: JSONObject
        get() = JSONObject()
            .put("type", "PAYMENT_GATEWAY")
            .put("parameters", JSONObject()
                .put("gateway", "stripe")
                .put("stripe:version", Stripe.API_VERSION)
                .put("stripe:publishableKey", publishableKey))
}
