/*
 * Remembers the user's payment choice in Preferences as an Int code plus a list of saved cards,
 * and turns them back into a PaymentMethodType for the dialogs.
 */
package com.zallevio.eatsters.common.dialogs

import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.util.Preferences

object PaymentMethodManager {
    const val LAST_SAVED_PAYMENT_METHOD_KEY = "PAYMENT_METHOD_KEY"

    enum class Method(val value: Int) {
        NONE(0),
        SAVED_CARD(1),
        NEW_CARD(2),
        GOOGLE_PAY(3)
    }

    /**
     * Fetched once, when the object is first used, so DependencyProvider must be ready by then.
     */
    val prefs: Preferences = DependencyProvider.preferences()

    /**
     * Only a remembered new card choice is cleared; saved card and Google Pay choices survive.
     */
    fun resetNewCardState() {
        if (lastSavedMethod() == Method.NEW_CARD) {
            prefs.lastSavedPaymentMethod = Method.NONE.value
        }
    }

    /**
     * Starts from the newest saved card, or none if the list is empty, and lets a stored new card
     * choice override it. A stored Google Pay choice overrides only when isGooglePayAvailable, so
     * with cards [A, B] and code 3 but no Google Pay the result is savedCard(B).
     */
    fun currentSavedPaymentMethodType(isGooglePayAvailable: Boolean): PaymentMethodType {
        val savedCards = prefs.paymentMethods
        var paymentMethodType: PaymentMethodType =
            if (savedCards.isEmpty()) PaymentMethodType.none
            else PaymentMethodType.savedCard(savedCards.last())

        when (lastSavedMethod()) {
            Method.NONE, Method.SAVED_CARD -> { }
            Method.NEW_CARD -> { paymentMethodType = PaymentMethodType.newCard }
            Method.GOOGLE_PAY -> {
                if (isGooglePayAvailable) {
                    paymentMethodType = PaymentMethodType.googlePay
                }
            }
        }
        return paymentMethodType
    }

    fun savePaymentMethodType(methodType: PaymentMethodType) {
        when (methodType) {
            is PaymentMethodType.savedCard -> {
                // Appends the card to the stored list, which makes it the default that
                // currentSavedPaymentMethodType starts from.
                prefs.addPaymentMethod(methodType.card)
                prefs.lastSavedPaymentMethod = Method.SAVED_CARD.value
            }
            is PaymentMethodType.newCard -> prefs.lastSavedPaymentMethod = Method.NEW_CARD.value
            is PaymentMethodType.googlePay -> prefs.lastSavedPaymentMethod = Method.GOOGLE_PAY.value
            is PaymentMethodType.none -> prefs.lastSavedPaymentMethod = Method.NONE.value
        }
    }

    private fun lastSavedMethod(): Method {
        // Any stored code outside 0 to 3 reads as NONE.
        return  when (prefs.lastSavedPaymentMethod) {
            0 -> Method.NONE
            1 -> Method.SAVED_CARD
            2 -> Method.NEW_CARD
            3 -> Method.GOOGLE_PAY
            else -> Method.NONE
        }
    }
}
