/*
 * Creates an account from a nickname, an email and a password. The button sends the trimmed
 * nickname and email and the raw password to RegisterViewModel, which posts LoginViewState values.
 * The observer maps those states to the spinner, toasts or the tabs. The spinner stays up across
 * both of the view model's requests, since Loading is posted only once at the start.
 */
package com.zallevio.eatsters.activities.login

import android.os.Bundle
import android.view.View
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

class RegisterActivity : AppCompatActivity() {

    private val viewModel: RegisterViewModel by viewModels()

    lateinit var etNickname: EditText
    lateinit var etEmail: EditText
    lateinit var etPassword: EditText
    lateinit var bRegister: Button
    lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        init()
    }

    private fun initViews() {
        etNickname = findViewById(R.id.etNickname)
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        bRegister = findViewById(R.id.bRegister)
        progressBar = findViewById(R.id.progressBar)
    }

    private fun init() {
        initViews()

        findViewById<ImageButton>(R.id.ibBack).setOnClickListener { finish() }

        bRegister.setOnClickListener {
            viewModel.handleRegister(
                etNickname.text.toString().trim(),
                etEmail.text.toString().trim(),
                etPassword.text.toString()
            )
        }

        startObservingViewModel()
    }

    private fun startObservingViewModel() {
        // The when handles all four LoginViewState types, so no state is left without a handler;
        // Success leaves the screen through openMainTabs instead of hiding the spinner.
        viewModel.viewState().observe(this, {
            when (it) {
                is LoginViewState.Loading -> showLoading()
                is LoginViewState.Error -> {
                    // An HTTP refusal is shown by its status (401 reads as "account exists");
                    // other failures by the error code.
                    val cause = it.error.cause
                    // Example: a 401 from either request passes 401 to errorToast, while a failure
                    // with no HTTP response passes the ApiException's error code.
                    Toasts.errorToast(this, if (cause is HttpException) cause.code() else it.error.errorCode)
                    hideLoading()
                }
                is LoginViewState.EmailTaken -> {
                    // EmailTaken comes from an email check that did not answer success, before any
                    // account is created.
                    Toast.makeText(this, R.string.err_account_exists, Toast.LENGTH_LONG).show()
                    hideLoading()
                }
                is LoginViewState.Success -> openMainTabs()
            }
        })
    }

    private fun showLoading() {
        bRegister.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        bRegister.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }

}
