// Stand-in for Stripe's CardBrand (stripe-android; billing, so replaced: see com.stripe.android.Stripe):
// the brand of a card number, told by its leading digits.
package com.stripe.android.model

enum class CardBrand(val code: String, val displayName: String, private val prefixes: List<IntRange>) {
    AmericanExpress("amex", "American Express", listOf(34..34, 37..37)),
    Discover("discover", "Discover", listOf(6011..6011, 644..649, 65..65)),
    JCB("jcb", "JCB", listOf(3528..3589)),
    Visa("visa", "Visa", listOf(4..4)),
    MasterCard("mastercard", "Mastercard", listOf(51..55, 2221..2720)),
    Unknown("unknown", "Unknown", emptyList());

    companion object {
        fun fromCardNumber(number: String): CardBrand = values().firstOrNull { brand ->
            brand.prefixes.any { range ->
                val digits = range.first.toString().length
                number.length >= digits && number.substring(0, digits).toInt() in range
            }
        } ?: Unknown
    }
}
