/*
 * Creates a Stripe payment method from the given parameters, stores it on the activity, then
 * requests the order id on the main thread.
 */
package com.zallevio.eatsters.common.activities.order_overview

import com.stripe.android.createPaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class PaymentMethodCreation(private val activity: OrderOverviewActivity,
                                     private val paymentMethodCreateParams: PaymentMethodCreateParams) {

    suspend fun run() {
        // Suspends until Stripe returns; if this call throws, the order id request below never
        // runs.
        activity.paymentMethod = activity.mStripe!!.createPaymentMethod(paymentMethodCreateParams)
        GlobalScope.launch(Dispatchers.Main) {
            activity.requestOrderId()
        }
    }

}
