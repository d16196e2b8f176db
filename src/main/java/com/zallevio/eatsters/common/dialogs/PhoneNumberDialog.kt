/*
 * Asks the user for a phone number, sends it with the picked country code to the API, and stores
 * the returned number on the saved user. init sets the layout before configure looks up the views.
 * The confirm button stays disabled until the terms switch is turned on. While a request runs, the
 * button is hidden behind a progress bar, and it is restored after a too-short number or an API
 * error. The listener hears of success, after which the dialog closes, or of cancelation.
 */
package com.zallevio.eatsters.common.dialogs

import android.content.Context
import android.text.Html
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.api.ApiException
import com.zallevio.eatsters.common.api.RxHelper
import com.zallevio.eatsters.common.api.SimpleObserver
import com.zallevio.eatsters.common.model.User
import com.zallevio.eatsters.common.util.TextUtils
import com.hbb20.CountryCodePicker

class PhoneNumberDialog(context: Context): BaseDialog<PhoneNumberDialogListener>(context) {

    init {
        setContentView(R.layout.dialog_add_phone_number)
        configure()
    }

    private fun configure() {
        // Runs when the dialog is canceled, not on the dismiss after a successful update.
        setOnCancelListener {
            listener?.onPhoneNumberDialogCanceled()

        }
        val bConfirm = findViewById<Button>(R.id.bConfirm)
        val bar = findViewById<ProgressBar>(R.id.pbLoading)
        val ccp = findViewById<CountryCodePicker>(R.id.ccp)
        val etPhoneNumber = findViewById<EditText>(R.id.etPhoneNumber)

        // The HTML string is turned into a Spannable with its underlines removed, and
        // LinkMovementMethod makes its links clickable.
        findViewById<TextView>(R.id.tvTermsAndConditions).apply {
            text = TextUtils.removeSpanUnderLine(
                Html.fromHtml(context.getString(R.string.agree_with_terms_and_conditions_and_privacy_link)) as Spannable
            )
            movementMethod = LinkMovementMethod.getInstance()
        }
        findViewById<SwitchCompat>(R.id.sAgreeWithTC).apply {
            setOnCheckedChangeListener { _, agreed -> handleAgreeWithTermState(bConfirm, agreed) }
        }
        // The switch starts unchecked, so the button is disabled before any toggle.
        handleAgreeWithTermState(bConfirm, false)


        bConfirm.setOnClickListener {
            bConfirm.visibility = View.INVISIBLE
            bar.visibility = View.VISIBLE
            val phone = etPhoneNumber.text.toString()
            // Only length is checked: five characters are refused locally without a request, and
            // six or more go to the server.
            if (phone.length < 6) {
                Toast.makeText(context, R.string.phone_number_invalid, Toast.LENGTH_SHORT).show()
                bConfirm.visibility = View.VISIBLE
                bar.visibility  = View.INVISIBLE
            } else {
                // The country code includes the plus sign, so picker +44 and input 7700900123 send
                // +447700900123.
                val observable = DependencyProvider.apiService().updatePhone(ccp.selectedCountryCodeWithPlus + phone)
                RxHelper.observeT(observable).subscribe(object : SimpleObserver<User>() {
                    override fun onNext(t: User) {
                        // Only the phone field is copied from the response into the stored user,
                        // which is then written back.
                        DependencyProvider.preferences().run {
                            val user = DependencyProvider.preferences().user
                            user.phone = t.phone
                            this.user = user
                        }
                        listener?.onPhoneNumberUpdatedSuccessFully()
                        dismiss()
                    }

                    override fun onApiException(e: ApiException) {
                        Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_SHORT).show()
                        bConfirm.visibility = View.VISIBLE
                        bar.visibility  = View.INVISIBLE
                    }
                })
            }
        }
    }

    /**
     * A disabled button is also drawn at half opacity.
     */
    private fun handleAgreeWithTermState(view: View, agreed: Boolean) {
        view.isEnabled = agreed
        view.alpha = if (agreed) 1.0f else 0.5f
    }
}
