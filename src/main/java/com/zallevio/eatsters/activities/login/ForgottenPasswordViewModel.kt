/*
 * Sends a password-reset request and turns its outcome into ForgottenPasswordViewState values for
 * the activity to observe. Loading is published first. After that, a status of "success" becomes
 * Success, any other status becomes Fail, and an ApiException becomes Error.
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

class ForgottenPasswordViewModel : ViewModel() {

    private val apiService = DependencyProvider.apiService()

    private val viewState = MediatorLiveData<ForgottenPasswordViewState>()

    fun viewState(): LiveData<ForgottenPasswordViewState> {
        return viewState
    }

    fun handleForgottenPassword(email: String) {
        // postValue can be called from any thread. If several values are posted before the main
        // thread runs, only the last one reaches observers.
        viewState.postValue(ForgottenPasswordViewState.Loading())

        RxHelper.observeStringStatus(apiService.passwordForgotten(email))
            .subscribe(object : SimpleObserver<ApiSimpleSuccesResponse>() {

                override fun onApiException(e: ApiException) {
                    viewState.postValue(ForgottenPasswordViewState.Error(e))
                }

                override fun onNext(status: ApiSimpleSuccesResponse) {
                    if(status.status == "success") {
                        viewState.postValue(ForgottenPasswordViewState.Success())
                    } else {
                        viewState.postValue(ForgottenPasswordViewState.Fail())
                    }
                }

            })


    }

}
