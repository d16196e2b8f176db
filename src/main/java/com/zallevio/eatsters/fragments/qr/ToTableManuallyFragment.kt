/*
 * Lets the user type a six-character table code instead of scanning it. A text watcher on the OTP
 * field enables Continue only at exactly six non-blank characters. Continue splits the code with
 * CodeParser into a restaurant id and a place number. On success it opens
 * RestaurantDetailsFragment through the parent ToTableFragment, and on failure it shows a toast.
 * In both cases the field is cleared afterwards.
 */
package com.zallevio.eatsters.fragments.qr

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.analitics.EA
import com.zallevio.eatsters.common.fragments.base.ObservableFragment
import com.zallevio.eatsters.common.fragments.restaurant_details.RestaurantDetailsFragment
import com.zallevio.eatsters.common.helpers.CodeParser
import com.mukesh.OtpView

class ToTableManuallyFragment: ObservableFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_to_table_manual, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Made visible each time the view is created. Nothing in this class hides it again.
        requireView().findViewById<View>(R.id.redFrame).visibility = View.VISIBLE

        configureUserActions()
    }

    private fun configureUserActions() {
        requireView()
            .findViewById<OtpView>(R.id.otpView)
            .addTextChangedListener(object : TextWatcher {
                // Runs on every edit and passes the whole current text, not just the changed span.
                override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                    updateButtonState(sequence.toString())
                }
                override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(editable: Editable?) {}
            })

        requireView()
            .findViewById<Button>(R.id.bContinue)
            .setOnClickListener { parseCode() }

        // Hides the keyboard once the field reports completion. The button state is handled
        // separately by the watcher above.
        requireView()
            .findViewById<OtpView>(R.id.otpView)
            .setOtpCompletionListener { hideKeyboard() }
    }

    private fun updateButtonState(text: String?) {
        // For example, "12345" and six spaces both disable the button, while "123456" enables it.
        // The null/blank check lets text.length be read as non-null.
        requireView().findViewById<Button>(R.id.bContinue).isEnabled = !text.isNullOrBlank() && text.length == 6
    }

    private fun parseCode() {
        val otp = requireView().findViewById<OtpView>(R.id.otpView).text.toString()
        // Destructures a pair. If either part is null, the parse counts as failed and the toast
        // branch runs.
        val (restaurantId, placeNumber) = CodeParser.parseRestaurantAndPlaceCode(otp)

        if (restaurantId != null && placeNumber != null) {
            showRestaurantDetails(restaurantId, placeNumber)
        } else {
            Toast.makeText(context, R.string.code_parse_fail, Toast.LENGTH_SHORT).show()
        }

        // Runs on both success and failure, so the field is emptied and Continue is disabled
        // before the next code.
        requireView().findViewById<OtpView>(R.id.otpView).setText("")
        updateButtonState("")
    }

    private fun showRestaurantDetails(restaurantId: Int, placeNumber: Int) {
        // Logged only for codes that parsed into both values.
        EA.logEvent("manualCodeAction")

        // The details fragment is set up through its properties before it is pushed. The push goes
        // through the parent, which is ToTableFragment when this page is hosted by
        // ToTablePagerAdapter on its child fragment manager. If the cast fails, the fragment is
        // built but never shown.
        val restaurantDetailsFragment = RestaurantDetailsFragment()
        restaurantDetailsFragment.flowName = "ManualCodeFlow"
        restaurantDetailsFragment.restaurantId = restaurantId
        restaurantDetailsFragment.placeNumber = placeNumber

        (parentFragment as? ToTableFragment)?.push(restaurantDetailsFragment)
    }
}
