// Stand-in for Stripe's Card (stripe-android; billing, so replaced: see com.stripe.android.Stripe): the
// card entered in CardMultilineWidget.
package com.stripe.android.model

class Card internal constructor(
    val number: String,
    val expMonth: Int,
    val expYear: Int,
    val cvc: String
) {
    val brand: CardBrand get() = CardBrand.fromCardNumber(number)
    val last4: String get() = number.takeLast(4)

    fun toPaymentMethodParamsCard(): PaymentMethodCreateParams.Card =
        PaymentMethodCreateParams.Card(number, expMonth, expYear, cvc)
}
