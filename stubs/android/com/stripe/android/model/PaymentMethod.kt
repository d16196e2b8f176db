// Stand-in for Stripe's PaymentMethod (stripe-android; billing, so replaced: see com.stripe.android.Stripe):
// a payment method the app stores (as JSON, with Gson) and shows by brand and last four digits.
package com.stripe.android.model

class PaymentMethod(
    @JvmField val id: String?,
    @JvmField val type: String?,
    @JvmField val card: Card?
) {
    class Card(
        @JvmField val brand: CardBrand,
        @JvmField val last4: String?,
        @JvmField val expiryMonth: Int?,
        @JvmField val expiryYear: Int?
    )

    class BillingDetails(
        @JvmField val name: String? = null,
        @JvmField val email: String? = null,
        @JvmField val phone: String? = null
    )
}
