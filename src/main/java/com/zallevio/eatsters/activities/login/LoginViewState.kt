package com.zallevio.eatsters.activities.login

import com.zallevio.eatsters.common.api.ApiException

/**
 * States of the login and register screens. Error carries an ApiException from a call; EmailTaken
 * means the server did not accept the email for a new account.
 */
sealed class LoginViewState {

    class Loading : LoginViewState()

    class Error(val error: ApiException) : LoginViewState()

    class EmailTaken : LoginViewState()

    class Success : LoginViewState()

}
