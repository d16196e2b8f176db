/*
 * Shows the chosen payment method as an icon plus a label inside an inflated partial layout, and
 * forwards taps to a handler the caller supplies. handlePaymentMethodChange maps each
 * PaymentMethodType to a visibility, an icon and a text, and uses getCardIcon to pick a brand icon
 * for saved cards. Taps on the label or on the whole view both go through editAction, which calls
 * actionHandler if one is set.
 */
package com.zallevio.eatsters.common.activities.order_overview.partials.pickupMethodView

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.dialogs.PaymentMethodType
import com.zallevio.eatsters.common.util.hide
import com.zallevio.eatsters.common.util.show
import java.util.Locale

class PaymentMethodView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * While this is null, taps do nothing; set it to react to edit requests.
     */
    var actionHandler: (() -> Unit)? = null

    init {
        // Inflates the partial into this view, so the child lookups below find its views.
        inflate(context, R.layout.partial_payment_method_view, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Both listeners route to editAction, so the label and the rest of the view react the same
        // way.
        this.findViewById<TextView>(R.id.tvPaymentInfo).setOnClickListener {
            editAction()
        }

        this.setOnClickListener {
            editAction()
        }
    }

    fun handlePaymentMethodChange(paymentType: PaymentMethodType) {
        when (paymentType) {
            is PaymentMethodType.none -> {
                this.hide()
            }
            is PaymentMethodType.newCard -> {
                this.show()
                this.findViewById<ImageView>(R.id.cardIcon).setImageResource(R.drawable.card_green)
                this.findViewById<TextView>(R.id.tvPaymentInfo).text =
                    this.findViewById<TextView>(R.id.tvPaymentInfo).context.getString(R.string.new_card)
            }
            is PaymentMethodType.googlePay -> {
                this.show()
                this.findViewById<TextView>(R.id.tvPaymentInfo).text = "Google Pay"
                this.findViewById<ImageView>(R.id.cardIcon)
                    .setImageResource(R.drawable.ic_google_pay_mark)
            }
            is PaymentMethodType.savedCard -> {
                this.show()
                // brand may be null, and getCardIcon turns that into the default green card icon.
                val brand = paymentType.card.card?.brand
                this.findViewById<ImageView>(R.id.cardIcon)
                    .setImageResource(getCardIcon(brand?.code))
                this.findViewById<TextView>(R.id.tvPaymentInfo).text =
                    this.findViewById<TextView>(R.id.tvPaymentInfo).context.getString(
                        R.string.card_last_4_digits,
                        paymentType.card.card!!.last4
                    )
            }
            else -> {}
        }
    }

    private fun getCardIcon(type: String?): Int {

        return if (type == null) {
            R.drawable.card_green
        } else {
            Log.d("card type", type)
            // Matching ignores case, so "VISA" and "Visa" both give the Stripe visa icon, and
            // unknown brands fall back to card_green.
            when (type.lowercase(Locale.getDefault())) {
                "visa" -> com.stripe.android.R.drawable.stripe_ic_visa
                "mastercard" -> com.stripe.android.R.drawable.stripe_ic_mastercard
                else -> R.drawable.card_green
            }
        }
    }

    fun editAction() {
        actionHandler?.invoke()
    }
}
