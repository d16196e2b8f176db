/*
 * Signs a user in by email and password: the button hands the email and password to
 * LoginViewModel, and one LiveData observer turns each posted state into the spinner, a toast or
 * the switch to the tabs. The view model outlives a rotation, so a recreated activity observes it
 * again and at once receives the last posted state. initViews must bind the views before any
 * listener or observer touches them.
 */
package com.zallevio.eatsters.activities.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.zallevio.eatsters.R
import com.zallevio.eatsters.activities.tabs.MainTabsActivity
import com.zallevio.eatsters.common.util.Toasts
import retrofit2.HttpException

class LoginActivity : AppCompatActivity() {

    private val viewModel: LoginViewModel by viewModels()

    lateinit var etEmail: EditText
    lateinit var etPassword: EditText
    lateinit var bLogin: Button
    lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        init()
    }

    private fun initViews() {
        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        bLogin = findViewById(R.id.bLogin)
        progressBar = findViewById(R.id.progressBar)
    }

    private fun init() {
        initViews()

        findViewById<ImageButton>(R.id.ibBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvForgottenPassword).setOnClickListener {
            startActivity(Intent(this, ForgottenPasswordActivity::class.java))
        }

        bLogin.setOnClickListener {
            // Only the email is trimmed; spaces in the password are sent as typed.
            viewModel.handleLogin(etEmail.text.toString().trim(), etPassword.text.toString())
        }

        // Observing comes last, after initViews has bound the button and progress bar that every
        // state handler reads.
        startObservingViewModel()
    }

    private fun startObservingViewModel() {
        viewModel.viewState().observe(this, {
            // LoginViewModel never posts EmailTaken, so the else branch only covers the sealed
            // states this screen does not use.
            when (it) {
                is LoginViewState.Loading -> showLoading()
                is LoginViewState.Error -> {
                    // The server refuses an unknown email or a wrong password with a 4xx status.
                    // Anything else, such as no connection, goes to the shared error toast.
                    val cause = it.error.cause
                    // Example: a 401 or 422 shows the wrong-credentials toast, while a 500 or a
                    // failure with no HTTP response uses the error code.
                    if (cause is HttpException && cause.code() in 400..499) {
                        Toast.makeText(this, R.string.login_screen_wrong_credentials, Toast.LENGTH_LONG).show()
                    } else {
                        Toasts.errorToast(this, it.error.errorCode)
                    }
                    hideLoading()
                }
                is LoginViewState.Success -> openMainTabs()
                else -> hideLoading()
            }
        })
    }

    private fun showLoading() {
        bLogin.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        bLogin.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }

}

/**
 * Opens the tabs in a new task, so the welcome and login screens are gone and the tabs are built
 * again for the logged-in user.
 */
internal fun Activity.openMainTabs() {
    startActivity(
        Intent(this, MainTabsActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
    finish()
}
