// Stand-in for Stripe's CardMultilineWidget (stripe-android; billing, so replaced: see
// com.stripe.android.Stripe): fields for card number, expiry (MM/YY), CVC and postal code, built in
// code; card is the entered card once the number passes the Luhn check and the expiry and CVC are
// valid, else null.
package com.stripe.android.view

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.stripe.android.model.Card
import com.stripe.android.model.CardBrand
import java.util.Calendar

class CardMultilineWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val numberField = field("Card number", InputType.TYPE_CLASS_NUMBER, 19)
    private val expiryField = field("MM/YY", InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE, 5)
    private val cvcField = field("CVC", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, 4)
    private val postalCodeField = field("Postal code", InputType.TYPE_CLASS_TEXT, 10)

    init {
        orientation = VERTICAL
        listOf(numberField, expiryField, cvcField, postalCodeField).forEach {
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    override fun requestFocus(direction: Int, previouslyFocusedRect: android.graphics.Rect?): Boolean =
        numberField.requestFocus(direction, previouslyFocusedRect)

    fun setShouldShowPostalCode(shouldShowPostalCode: Boolean) {
        postalCodeField.visibility = if (shouldShowPostalCode) View.VISIBLE else View.GONE
    }

    /**
     * Reading card here marks no invalid field, and a shown postal code never goes into the card;
     * Stripe's widget does both.
     */
    val card: Card?
        get() {
            val number = numberField.text.toString().filter { it.isDigit() }
            // Any length from 12 to 19 digits passes here, while Stripe also checks the length
            // expected for the card's brand.
            if (number.length !in 12..19 || !luhn(number)) return null
            val expiry = Regex("""(\d{1,2})\s*/\s*(\d{2}|\d{4})""").matchEntire(expiryField.text.toString().trim()) ?: return null
            val month = expiry.groupValues[1].toInt()
            val year = expiry.groupValues[2].toInt().let { if (it < 100) 2000 + it else it }
            val now = Calendar.getInstance()
            val thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
            if (month !in 1..12 || year * 12 + month < thisMonth) return null
            val cvc = cvcField.text.toString()
            val cvcLength = if (CardBrand.fromCardNumber(number) == CardBrand.AmericanExpress) 4 else 3
            if (cvc.length != cvcLength || !cvc.all { it.isDigit() }) return null
            return Card(number, month, year, cvc)
        }

    private fun field(hint: String, inputType: Int, maxLength: Int) = EditText(context).apply {
        this.hint = hint
        this.inputType = inputType
        filters = arrayOf(InputFilter.LengthFilter(maxLength))
        isSingleLine = true
    }

    private fun luhn(number: String): Boolean = number.reversed().mapIndexed { i, c ->
        val d = c - '0'
        if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
    }.sum() % 10 == 0
}
