/*
 * A dialog in which the user enters a six-character voucher code. The code is looked up through
 * the API service for restaurantId, and the returned voucher goes to the listener before the
 * dialog closes. onStart creates a Handler and wires the views, and onStop drops that Handler, so
 * network results that arrive after stop are ignored because they post through handler?. When
 * voucher is set before showing, the dialog opens in edit mode with the code filled in and the
 * cancel button turned into delete.
 */
package com.zallevio.eatsters.common.dialogs

import android.content.Context
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import androidx.core.content.ContextCompat
import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.model.Voucher
import com.zallevio.eatsters.common.util.KeyboardHelper
import com.zallevio.eatsters.common.util.Toasts
import com.mukesh.OnOtpCompletionListener
import com.mukesh.OtpView
import java.util.Locale

class VoucherDialog(context: Context) :
    BaseDialog<VoucherListener>(context) {

    /**
     * Network callbacks reach the views only through this Handler. It is null outside onStart and
     * onStop.
     */
    var handler: Handler? = null
    /**
     * When non-null before onStart, the dialog opens in edit mode, and cancelling also asks the
     * listener to delete the code.
     */
    var voucher: Voucher? = null
    var restaurantId: Int = 40
    /**
     * Holds the uppercased entry only while it is exactly six characters long. Otherwise it is
     * empty.
     */
    var redeemCode = ""

    init {
        setContentView(R.layout.dialog_vaucher)
    }

    override fun onStart() {
        super.onStart()
        // The no-argument Handler binds to the calling thread's Looper, so posted callbacks run on
        // the thread that ran onStart.
        handler = Handler()
        configure()
    }

    override fun onStop() {
        super.onStop()
        handler = null
    }

    private fun configure() {
        initUserActions()
        if (voucher == null) {
            configureInitialState()
        } else {
            configureEditState()
        }

        val editText = findViewById<OtpView>(R.id.otpView)
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateButtonState(s.toString())
            }
        })

        val otpView = findViewById<OtpView>(R.id.otpView)

        otpView.setOtpCompletionListener(object : OnOtpCompletionListener {
            override fun onOtpCompleted(otp: String?) {
                hideKeyboard()
            }
        })
    }

    private fun hideKeyboard() {
        ownerActivity?.let {
            KeyboardHelper.hideKeyboard(it)
        }
    }

    private fun updateButtonState(code: String?) {
        // For example, "ab12cd" enables redeem and stores "AB12CD", while "ab12c" disables redeem
        // and clears the code.
        if (!code.isNullOrBlank() && code.length == 6) {
            this.redeemCode = code.uppercase(Locale.ROOT)
            findViewById<Button>(R.id.redeemButton).isEnabled = true
        } else {
            findViewById<Button>(R.id.redeemButton).isEnabled = false
            this.redeemCode = ""
        }
    }

    private fun initUserActions() {

        findViewById<Button>(R.id.redeemButton)
            .setOnClickListener {
                redeemAction()
            }

        findViewById<Button>(R.id.cancelButton)
            .setOnClickListener {
                cancelAction()
            }
    }

    private fun configureInitialState() {
        findViewById<Button>(R.id.redeemButton).isEnabled = false
        findViewById<Button>(R.id.cancelButton).text = context.getText(R.string.cancel)
        findViewById<Button>(R.id.cancelButton)
            .setTextColor(ContextCompat.getColor(context, R.color.dialog_cancel_btn_color))
    }

    private fun configureEditState() {
        findViewById<Button>(R.id.redeemButton).isEnabled = false
        findViewById<Button>(R.id.cancelButton).text = context.getText(R.string.action_delete)
        findViewById<OtpView>(R.id.otpView).setText(voucher?.code ?: "")
        findViewById<Button>(R.id.cancelButton)
            .setTextColor(ContextCompat.getColor(context, R.color.red))
    }

    private fun redeemAction() {
        // On success, response.data goes to the listener and the dialog dismisses. In both other
        // callbacks a toast is shown and the dialog stays open.
        DependencyProvider.apiService()
            .getCouponDetails(redeemCode, restaurantId)
            .enqueueCall({ response ->
                handler?.post {
                    listener?.addRedeemCode(voucher = response.data)
                    dismiss()
                }
            }, { response ->
                handler?.post {
                    Toasts.errorToast(context, response)
                }
            }) { _ ->
                handler?.post {
                    Toasts.showMsg(context, context.getText(R.string.redeem_code_error).toString())
                }
            }
    }

    private fun cancelAction() {
        // Only edit mode reports a deletion, but the dialog dismisses in both modes.
        if (voucher != null) {
            listener?.deleteRedeemCode()
        }
        dismiss()
    }
}
