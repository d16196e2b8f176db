/*
 * A closed set of states that the activity matches exhaustively; only Error carries data, which is
 * the ApiException to report.
 */
package com.zallevio.eatsters.activities.login

import com.zallevio.eatsters.common.api.ApiException

sealed class ForgottenPasswordViewState {

    class Loading : ForgottenPasswordViewState()

    class Error(val error: ApiException) : ForgottenPasswordViewState()

    class Success : ForgottenPasswordViewState()

    class Fail : ForgottenPasswordViewState()

}
