/*
 * Shows a dialog where the user picks how to pay: a saved card from the list, a new card, or
 * Google Pay when it is available. After construction, configure must be called to attach the
 * listener, adapter and click handlers and to mark the current choice from PaymentMethodManager.
 * Picking a new card, Google Pay or a saved card reports a PaymentMethodType to the listener and
 * closes the dialog. A null callback from the adapter instead re-marks the stored choice, reports
 * it and keeps the dialog open.
 */
package com.zallevio.eatsters.common.dialogs

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.PaymentMethodsAdapter
import com.stripe.android.model.PaymentMethod
import kotlinx.android.synthetic.main.dialog_payment_methods.*

class PaymentMethodDialog(context: Context): BaseDialog<PaymentMethodDialogListener>(context),
    PaymentMethodsAdapter.CardChangeInterface {

    // Set by configure and reused by onChange, so the stored choice is re-derived with the same
    // Google Pay availability.
    var isGooglePayAvailable: Boolean = false

    init {
        setContentView(R.layout.dialog_payment_methods)
    }

    // The views exist only because init already set the layout, so this must run after
    // construction; each call replaces the adapter and click handlers.
    fun configure(isGooglePayAvailable: Boolean, listener: PaymentMethodDialogListener) {
        this.isGooglePayAvailable = isGooglePayAvailable
        this.listener = listener
        rvSavedCards.layoutManager = LinearLayoutManager(context)
        rvSavedCards.adapter = PaymentMethodsAdapter(context, this)

        rlNewCard.setOnClickListener {
            this.listener?.onPaymentMethodChanged(PaymentMethodType.newCard)
            dismiss()
        }
        rlGooglePay.setOnClickListener {
            this.listener?.onPaymentMethodChanged(PaymentMethodType.googlePay)
            dismiss()
        }

        if (isGooglePayAvailable) {
            rlGooglePay.visibility = View.VISIBLE
        } else {
            rlGooglePay.visibility = View.GONE
        }
        // Highlights what PaymentMethodManager derives; for example, a stored Google Pay choice
        // with isGooglePayAvailable false falls back to the last saved card.
        val selectedPaymentMethod = PaymentMethodManager.currentSavedPaymentMethodType(isGooglePayAvailable)
        updateSelectedState(selectedPaymentMethod)
    }

    override fun onChange(paymentMethod: PaymentMethod?) {
        if (paymentMethod == null) {
            val selectedPaymentMethod = PaymentMethodManager.currentSavedPaymentMethodType(isGooglePayAvailable)
            updateSelectedState(selectedPaymentMethod)
            listener?.onPaymentMethodChanged(selectedPaymentMethod)
        } else {
            listener?.onPaymentMethodChanged(PaymentMethodType.savedCard(paymentMethod))
            dismiss()
        }
    }

    // At most one option gets the accent colour: the adapter is reloaded with the chosen card or
    // null, and the labels are coloured to match; none changes nothing.
    fun updateSelectedState(method: PaymentMethodType) {
        when(method) {
            is PaymentMethodType.savedCard -> {
                (rvSavedCards.adapter as? PaymentMethodsAdapter)?.reload(method.card)
                googlePayLabel.setTextColor(context.resources.getColor(R.color.colorPrimaryText))
                newCardLabel.setTextColor(context.resources.getColor(R.color.colorPrimaryText))
            }
            is PaymentMethodType.newCard -> {
                (rvSavedCards.adapter as? PaymentMethodsAdapter)?.reload(null)
                googlePayLabel.setTextColor(context.resources.getColor(R.color.colorPrimaryText))
                newCardLabel.setTextColor(context.resources.getColor(R.color.colorAccent))
            }
            is PaymentMethodType.googlePay -> {
                (rvSavedCards.adapter as? PaymentMethodsAdapter)?.reload(null)
                googlePayLabel.setTextColor(context.resources.getColor(R.color.colorAccent))
                newCardLabel.setTextColor(context.resources.getColor(R.color.colorPrimaryText))
            }
            else -> { }
        }
    }
}
