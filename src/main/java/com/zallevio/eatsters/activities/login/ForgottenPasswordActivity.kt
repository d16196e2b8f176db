/*
 * A screen that sends a password-reset request for a typed email address. The confirm button
 * passes the text to the view model. The activity then only reacts to the states the view model
 * publishes: Loading swaps the button for a progress bar, while Error, Success and Fail each show
 * a toast and bring the button back.
 */
package com.zallevio.eatsters.activities.login

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.util.Toasts
import retrofit2.HttpException

class ForgottenPasswordActivity : AppCompatActivity() {

    private val viewModel: ForgottenPasswordViewModel by viewModels()

    lateinit var etEmail: EditText
    lateinit var bConfirm: Button
    lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgotten_password)

        init()
    }

    private fun initViews() {
        etEmail = findViewById(R.id.etEmail)
        bConfirm = findViewById(R.id.bConfirm)
        progressBar = findViewById(R.id.progressBar)
    }

    private fun init() {
        initViews()

        findViewById<ImageButton>(R.id.ibBack).setOnClickListener { finish() }

        etEmail.requestFocus()
        // Ask for the keyboard to be shown on entry for the focused email field, and resize the
        // window to make room for it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        bConfirm.setOnClickListener {
            viewModel.handleForgottenPassword(etEmail.text.toString())
        }

        startObservingViewModel()
    }

    private fun startObservingViewModel() {
        // The last posted state is delivered again to a recreated activity, because the view model
        // outlives it.
        viewModel.viewState().observe(this, {
            when(it) {
                is ForgottenPasswordViewState.Loading -> showLoading()
                is ForgottenPasswordViewState.Error -> {
                    // A 404 carried as the cause of the ApiException means the address is unknown,
                    // so it gets the same message as Fail. Other errors go to the shared error
                    // toast, keyed by error code.
                    if(it.error.cause is HttpException && (it.error.cause as HttpException).code() == 404) {
                        Toast.makeText(this, R.string.didnt_find_email_address, Toast.LENGTH_LONG).show()
                    } else {
                        Toasts.errorToast(this, it.error.errorCode)
                    }
                    hideLoading()
                }
                is ForgottenPasswordViewState.Success -> {
                    Toast.makeText(this, R.string.check_your_email_for_new_passw, Toast.LENGTH_LONG).show()
                    hideLoading()
                }
                is ForgottenPasswordViewState.Fail -> {
                    Toast.makeText(this, R.string.didnt_find_email_address, Toast.LENGTH_LONG).show()
                    hideLoading()
                }
            }
        })
    }

    /**
     * Only one of the button and the progress bar is visible at a time, and the button cannot be
     * pressed again while a request is pending.
     */
    private fun showLoading() {
        bConfirm.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        bConfirm.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }

}
