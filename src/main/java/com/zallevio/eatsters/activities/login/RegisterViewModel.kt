/*
 * Registers a user in two chained requests: an email check, then the account creation, which
 * starts only inside the check's success callback. Both requests share one viewState, with a
 * single Loading at the start and one final Error, EmailTaken or Success. The user returned by
 * register goes through storeLoggedInUser, the same path login uses.
 */
package com.zallevio.eatsters.activities.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.zallevio.eatsters.DependencyProvider
import com.zallevio.eatsters.common.api.ApiException
import com.zallevio.eatsters.common.api.ApiSimpleSuccesResponse
import com.zallevio.eatsters.common.api.RxHelper
import com.zallevio.eatsters.common.api.SimpleObserver
import com.zallevio.eatsters.common.model.User

class RegisterViewModel : ViewModel() {

    private val apiService = DependencyProvider.apiService()

    private val viewState = MediatorLiveData<LoginViewState>()

    fun viewState(): LiveData<LoginViewState> {
        return viewState
    }

    /**
     * The email is checked first; the account is created only when the server answers success.
     */
    fun handleRegister(nickname: String, email: String, password: String) {
        viewState.postValue(LoginViewState.Loading())

        RxHelper.observeStringStatus(apiService.checkEmail(email))
            .subscribe(object : SimpleObserver<ApiSimpleSuccesResponse>() {

                override fun onApiException(e: ApiException) {
                    viewState.postValue(LoginViewState.Error(e))
                }

                override fun onNext(status: ApiSimpleSuccesResponse) {
                    // The match is exact and case-sensitive: "success" goes on to register, while
                    // any other value, such as "Success" or a missing status, reports EmailTaken.
                    if (status.status == "success") {
                        register(nickname, email, password)
                    } else {
                        viewState.postValue(LoginViewState.EmailTaken())
                    }
                }

            })
    }

    private fun register(nickname: String, email: String, password: String) {
        // No phone is asked here (checkout asks for it), so the field is left out. The device
        // token is whatever was stored, empty if none.
        RxHelper.observeT(apiService.register(null, nickname, email, password, DependencyProvider.preferences().token))
            .subscribe(object : SimpleObserver<User>() {

                override fun onApiException(e: ApiException) {
                    // A failure here posts Error even though the email check passed, so the screen
                    // shows the error toast rather than the account-exists message.
                    viewState.postValue(LoginViewState.Error(e))
                }

                override fun onNext(user: User) {
                    storeLoggedInUser(user)
                    viewState.postValue(LoginViewState.Success())
                }

            })
    }

}
