/*
 * Lets the user pay with a new card or choose Google Pay, and reports the choice when the dialog
 * closes. configure must be called after construction because it wires the buttons and the dismiss
 * listener. Every way out goes through dismiss, so the listener gets result as None for cancel or
 * an outside tap, GooglePay, or NewCard holding the card and the remember-card switch.
 */
package com.zallevio.eatsters.common.dialogs

import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.R
import com.stripe.android.view.CardMultilineWidget

class PaymentCardDialog(context: Context) : BaseDialog<PaymentCardDialogListener>(context) {

    /**
     * Stays None unless a button sets it before dismiss.
     */
    var result: AddNewPaymentMethodResult = AddNewPaymentMethodResult.None


    init {
        setContentView(R.layout.dialog_payment)
    }
    override fun setupAppearence() {
        super.setupAppearence()
        setCanceledOnTouchOutside(true)
    }

    override fun setDefaultLayoutParams() {

    }

    fun configure(isGooglePayAvailable: Boolean) {

        if(!isGooglePayAvailable) {
            // Without Google Pay, card entry is the only option, so the keyboard is asked to open
            // along with the dialog.
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }

        val cardInputWidget = findViewById<CardMultilineWidget>(R.id.card_input_widget)!!
        with(cardInputWidget) {
            requestFocus()
            setShouldShowPostalCode(false)
        }
        val bPay = findViewById<Button>(R.id.bPay)
        findViewById<RelativeLayout>(R.id.rlGooglePay)
        val rememberCard = findViewById<SwitchCompat>(R.id.sRememberCard)!!

        findViewById<Button>(R.id.bCancelDialog)!!.setOnClickListener {
            dismiss()
        }
        setOnDismissListener {
            listener?.onPaymentCardDialogDismissed(result)
        }

        findViewById<View>(R.id.googlePayBtn)!!.setOnClickListener {
            result = AddNewPaymentMethodResult.GooglePay
            dismiss()
        }

        bPay!!.setOnClickListener {
            val card = cardInputWidget.card
            // card is null while the entered details are incomplete or invalid; the dialog then
            // stays open and shows a toast.
            if (card != null) {
                DependencyProvider.preferences().isPayingFirstTime = false
                val checked = rememberCard.isChecked
                // Hides Pay so that a second tap cannot build another result before the dialog
                // closes.
                bPay.visibility = View.GONE
                result = AddNewPaymentMethodResult.NewCard(card, checked)
                dismiss()
            } else {
                Toast.makeText(context, context.getString(R.string.invalid_card), Toast.LENGTH_SHORT).show()
            }
        }

        // The Google Pay section shows only when it is available; its click handler is set either
        // way.
        findViewById<View>(R.id.googlePayContainer)!!.visibility = if (isGooglePayAvailable) View.VISIBLE else View.GONE
    }
}
