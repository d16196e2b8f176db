/*
 * Fetches one invite by code on a background coroutine and rejects it if its requested time has
 * passed. It then pushes the model or an error to the view through a wrapper that holds the view
 * weakly and runs each call on the main thread. A successful fetch stores the model, which
 * confirmInvite later hands to the view. Declining calls the API and dismisses on success.
 * Failures are logged and reported as an InviteError.
 */
package com.zallevio.eatsters.common.dialogs.invites

import android.util.Log
import com.zallevio.eatsters.common.api.ApiService
import com.zallevio.eatsters.common.api.response.base.ApiSuccesResponse
import java.lang.ref.WeakReference
import java.util.Date
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class InviteDialogPresenterImpl(
    val inviteCode: String,
    view: InviteDialogView,
    val apiServise: ApiService
) : InviteDialogPresenter {

    /**
     * Calls made after the real view has been collected are silently dropped by the wrapper.
     */
    val view = InviteDialogViewWrapper(WeakReference(view))
    /**
     * Set only after a successful, in-time fetch; while null, confirmInvite just dismisses.
     */
    var model: InviteDialogViewModel? = null

    override fun fetchInviteData() {
        view.showLoading()
        GlobalScope.launch {
            val response = apiServise.getInviteData(inviteCode).executeCall()
            when (response) {
                is ApiSuccesResponse -> {
                    val now = Date().time
                    val m = InviteDialogViewModel(response.data)
                    // An invite whose requested time has already passed can no longer be accepted;
                    // one with none reads the time after now
                    if (m.date.time < now) {
                        // Loading is left showing here; the dialog's showError dismisses it
                        // anyway.
                        view.showError(InviteError.INACTIVE_INVITE)
                    } else {
                        model = m
                        view.update(m)
                        view.hideLoading()
                    }
                }
                else -> {
                    Log.d("InviteFlow", response.relevantErrorMsg())
                    view.showError(InviteError.FETCH_DATA)
                }
            }
        }
    }

    override fun confirmInvite() {
        // With a loaded model the view takes over confirmation, and the return skips the plain
        // dismissal below.
        model?.let {
            view.handleConfirmInvite(it)
            return
        }
        view.dismissView()
    }

    override fun declineInvite() {
        view.showLoading()
        GlobalScope.launch {
            val response = apiServise.declineInvite(inviteCode).executeCall()
            when (response) {
                is ApiSuccesResponse -> view.dismissView()
                else -> {
                    Log.d("InviteFlow", response.relevantErrorMsg())
                    view.showError(InviteError.DECLINE_INVITE)
                }
            }
        }
    }

}
