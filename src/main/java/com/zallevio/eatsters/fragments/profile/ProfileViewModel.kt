/*
 * Loads the user's restaurant subscriptions for the profile screen and sends subscribe or
 * unsubscribe requests for single restaurants. Construction starts load, which posts Loading and
 * then either Fetched with the subscription list or Error into viewState. The screen reads that
 * state through subscribes(). A successful fetch is also written to stored preferences, merged
 * into any user already saved there. Subscribe actions report separately through
 * subscribeActionState, pairing each outcome with the restaurant id it concerns.
 */
package com.zallevio.eatsters.fragments.profile

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.zallevio.eatsters.DependencyProvider
import com.zallevio.eatsters.common.api.ApiException
import com.zallevio.eatsters.common.api.ApiSimpleSuccesResponse
import com.zallevio.eatsters.common.api.Responses
import com.zallevio.eatsters.common.api.RxHelper
import com.zallevio.eatsters.common.api.SimpleObserver
import com.zallevio.eatsters.common.fragments.base.BaseViewModel
import com.zallevio.eatsters.common.fragments.restaurants.ActionState
import com.zallevio.eatsters.common.model.User
import com.zallevio.eatsters.common.util.Preferences
import com.zallevio.eatsters.common.util.SingleLiveEvent

class ProfileViewModel(var user: User) : BaseViewModel() {

    private val apiService = DependencyProvider.apiService()
    /**
     * Mutable holder of the current screen state; subscribes() exposes it only as read-only
     * LiveData.
     */
    private val viewState = MediatorLiveData<ProfileViewState>()
    val subscribeActionState =
        SingleLiveEvent<Pair<ActionState, Int>>() // Pair of action state and restaurant id

    init {
        load()
    }

    /**
     * Reloads when the network is back, but only if nothing has loaded yet or the last result was
     * Error; a Loading or Fetched state is left alone.
     */
    override fun newtorkStateChanged() {
        if (networkState.isOffline) return
        if (viewState.value == null || viewState.value!!.isError) load()
    }

    fun subscribes(): LiveData<ProfileViewState> = viewState

    fun load() {
        // Loading is posted before the request, so the screen shows progress even when this reload
        // follows an earlier error.
        viewState.postValue(ProfileViewState.Loading(true))
        RxHelper.observeT(apiService.getProfile()).subscribe(object :
            SimpleObserver<Responses.ProfileResponse>() {
            override fun onApiException(e: ApiException) {
                viewState.postValue(ProfileViewState.Error(e.errorCode))
            }

            override fun onNext(response: Responses.ProfileResponse) {
                // A response without subscriptions counts as a failure and is reported as
                // Error(-1) rather than as an API error code.
                if (response.subscriptions != null) {
                    val preferences = DependencyProvider.preferences()

                    val prefsUser = preferences.user
                    if (prefsUser != null) { // update the subscribed status for restaurants
                        prefsUser.updateUser(response)
                        preferences.user = prefsUser
                    } else preferences.user = response

                    viewState.postValue(ProfileViewState.Fetched(response.subscriptions!!))
                } else {
                    viewState.postValue(ProfileViewState.Error(-1))
                }
            }
        })
    }

    /**
     * Replaces user with the one saved in preferences; because of the !!, a saved user must exist
     * or this throws.
     */
    fun loadUserFromStorage(context: Context) {
        val preferences = Preferences.getInstance(context)
        user = preferences.user!!
    }

    /**
     * The flag chooses the subscribe or unsubscribe endpoint, and both branches post the same
     * outcomes: Success only when status equals "success" exactly, ServerError for any other
     * status, and Error with the code from an ApiException.
     */
    fun handleSubscribeAction(restaurantId: Int, subscribe: Boolean) {
        if (subscribe)
            RxHelper.observeStringStatus(apiService.subscribe(restaurantId))
                .subscribe(object : SimpleObserver<ApiSimpleSuccesResponse>() {
                    override fun onApiException(e: ApiException) {
                        subscribeActionState.postValue(
                            Pair(
                                ActionState.Error(e.errorCode),
                                restaurantId
                            )
                        )
                    }

                    override fun onNext(response: ApiSimpleSuccesResponse) {
                        if (response.status == "success")
                            subscribeActionState.postValue(Pair(ActionState.Success, restaurantId))
                        else subscribeActionState.postValue(
                            Pair(
                                ActionState.ServerError,
                                restaurantId
                            )
                        )
                    }
                })
        else RxHelper.observeStringStatus(apiService.unsubscribe(restaurantId)).subscribe(object :
            SimpleObserver<ApiSimpleSuccesResponse>() {
            override fun onApiException(e: ApiException) {
                subscribeActionState.postValue(Pair(ActionState.Error(e.errorCode), restaurantId))
            }

            override fun onNext(response: ApiSimpleSuccesResponse) {
                if (response.status == "success")
                    subscribeActionState.postValue(Pair(ActionState.Success, restaurantId))
                else subscribeActionState.postValue(Pair(ActionState.ServerError, restaurantId))
            }
        })
    }

}
