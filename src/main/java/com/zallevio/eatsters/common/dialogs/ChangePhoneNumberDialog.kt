/*
 * Dialog for changing the user's phone number, configured from its own init. Confirm hides the
 * button, shows progress and checks the raw length. It then sends the country code with a plus
 * sign followed by the typed number to the API. On error the button comes back. On success the
 * stored user's phone is replaced, the listener is notified and the dialog closes.
 */
package com.zallevio.eatsters.common.dialogs

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.api.ApiException
import com.zallevio.eatsters.common.api.RxHelper
import com.zallevio.eatsters.common.api.SimpleObserver
import com.zallevio.eatsters.common.model.User
import com.hbb20.CountryCodePicker

class ChangePhoneNumberDialog(context: Context) : BaseDialog<ChangePhoneNumberDialogListener>(context) {

    init {
        setContentView(R.layout.dialog_change_phone_number)
        configure()
    }

    private fun configure() {
        // Canceling reaches the listener only while it is still referenced.
        setOnCancelListener {
            listener?.onPhoneNumberDialogCanceled()
        }

        val bConfirm = findViewById<Button>(R.id.bConfirm)
        val pbLoading = findViewById<ProgressBar>(R.id.pbLoading)
        val ccp = findViewById<CountryCodePicker>(R.id.ccp)
        val etPhoneNumber = findViewById<EditText>(R.id.etPhoneNumber)

        bConfirm.setOnClickListener {visibilityView ->
            visibilityView.visibility = View.INVISIBLE
            pbLoading.visibility = View.VISIBLE

            val phoneNumber = etPhoneNumber.text.toString()
            // The length is checked on untrimmed text, so "12345" is rejected while any six
            // characters, spaces included, pass.
            if (phoneNumber.length < 6) {
                Toast.makeText(context, R.string.phone_number_invalid, Toast.LENGTH_SHORT).show()
                visibilityView.visibility = View.VISIBLE
                pbLoading.visibility = View.INVISIBLE
                return@setOnClickListener
            }

            // With code "+1" and input "5551234", the request sends "+15551234".
            RxHelper.observeT(DependencyProvider.apiService().updatePhone("${ccp.selectedCountryCodeWithPlus}$phoneNumber"))
                .subscribe(object : SimpleObserver<User>() {
                    override fun onApiException(e: ApiException) {
                        Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_SHORT).show()
                        visibilityView.visibility = View.VISIBLE
                        pbLoading.visibility = View.INVISIBLE
                    }

                    override fun onNext(user: User) {
                        // Copies only the phone field from the response into the stored user, then
                        // saves the user back.
                        DependencyProvider.preferences().user = DependencyProvider.preferences().user.apply {
                            phone = user.phone
                        }
                        listener?.onPhoneNumberUpdatedSuccessFully()
                        dismiss()
                    }
                })
        }
    }
}
