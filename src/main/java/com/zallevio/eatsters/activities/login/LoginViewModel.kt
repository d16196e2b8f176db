/*
 * Runs the login request and reports it as LoginViewState values: Loading first, then Error, or
 * Success after the user is stored. RxHelper delivers the observer's callbacks on the main thread,
 * and postValue hands each state to the observing activity.
 */
package com.zallevio.eatsters.activities.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.zallevio.eatsters.DependencyProvider
import com.zallevio.eatsters.common.MyApplication
import com.zallevio.eatsters.common.api.ApiException
import com.zallevio.eatsters.common.api.RxHelper
import com.zallevio.eatsters.common.api.SimpleObserver
import com.zallevio.eatsters.common.model.User

class LoginViewModel : ViewModel() {

    private val apiService = DependencyProvider.apiService()

    /**
     * A MediatorLiveData with no sources added, used as a writable holder that is exposed
     * read-only through viewState.
     */
    private val viewState = MediatorLiveData<LoginViewState>()

    fun viewState(): LiveData<LoginViewState> {
        return viewState
    }

    fun handleLogin(email: String, password: String) {
        viewState.postValue(LoginViewState.Loading())

        RxHelper.observeT(apiService.login(email, password))
            .subscribe(object : SimpleObserver<User>() {

                override fun onApiException(e: ApiException) {
                    viewState.postValue(LoginViewState.Error(e))
                }

                override fun onNext(user: User) {
                    // The user is stored before Success is posted, so the tabs opened on Success
                    // already find the user in preferences.
                    storeLoggedInUser(user)
                    viewState.postValue(LoginViewState.Success())
                }

            })
    }

}

/**
 * Stores the user, whose token the API client then sends with every request, and leaves the
 * welcome state, so the next start goes straight to the tabs.
 */
internal fun storeLoggedInUser(user: User) {
    val preferences = DependencyProvider.preferences()
    preferences.setUser(user)
    preferences.setIsInWelcome(false)
    MyApplication.instance.buildNewApiService()
}
