/*
 * Shows a friend's order invite in a dialog and acts as the view side of the presenter contract.
 * The dialog starts with empty labels and the decline button hidden. configureWithPresenter stores
 * the presenter and starts the fetch, and update fills the labels and reveals decline. Button
 * clicks go to the presenter. Errors become snackbar messages on the event bus, and a confirmed
 * invite is passed to the listener before the dialog closes.
 */
package com.zallevio.eatsters.common.dialogs.invites

import android.content.Context
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.dialogs.BaseDialog
import com.zallevio.eatsters.common.events.SnackBarMsg
import com.zallevio.eatsters.common.managers.order_state_manager.orderPickupOption
import com.zallevio.eatsters.common.util.hide
import com.zallevio.eatsters.common.util.makeInvisible
import com.zallevio.eatsters.common.util.show
import com.zallevio.eatsters.common.util.date_utils.userFriendlyString
import org.greenrobot.eventbus.EventBus

class InviteFromFriendDialog(context: Context)
    : BaseDialog<InviteFromFriendDialogListener>(context), InviteDialogView {

    /**
     * Null until configureWithPresenter runs, so button clicks before then do nothing.
     */
    var presenter: InviteDialogPresenter? = null

    init {
        setContentView(R.layout.dialog_invite_from_friend)
        configureViews()
    }

    private fun configureViews() {
        findViewById<TextView>(R.id.titleLabel).text = ""
        findViewById<TextView>(R.id.infoLabel).text = ""
        // Stays hidden until update shows it, so decline is offered only once invite data has
        // loaded.
        findViewById<TextView>(R.id.declineInvite).hide()
        findViewById<TextView>(R.id.declineInvite).setOnClickListener {
            presenter?.declineInvite()
        }
        findViewById<Button>(R.id.confirmInvite).setOnClickListener {
            presenter?.confirmInvite()
        }
    }

    /**
     * Nothing loads until this is called after construction.
     */
    fun configureWithPresenter(presenter: InviteDialogPresenter) {
        this.presenter = presenter
        presenter.fetchInviteData()
    }

    override fun hideLoading() {
        findViewById<Button>(R.id.confirmInvite).show()
        findViewById<ProgressBar>(R.id.pbLoading).makeInvisible()
    }

    override fun showLoading() {
        // Hiding confirm during a request keeps it from being pressed; hideLoading brings it back.
        findViewById<Button>(R.id.confirmInvite).makeInvisible()
        findViewById<ProgressBar>(R.id.pbLoading).show()
    }

    /**
     * Every error closes the dialog right after posting its message, so no retry happens from
     * here.
     */
    override fun showError(error: InviteError) {
        val msgId = when (error) {
            InviteError.FETCH_DATA -> R.string.failed_to_fetch_invite_info
            InviteError.DECLINE_INVITE -> R.string.failed_to_decline_invite
            InviteError.INACTIVE_INVITE -> R.string.invite_time_is_passed
        }
        // The dialog is dismissed next, so whoever subscribes to SnackBarMsg on the default bus
        // shows the text.
        EventBus.getDefault().post(SnackBarMsg(context.getString(msgId)))
        dismissView()
    }

    override fun dismissView() {
        dismiss()
    }

    override fun handleConfirmInvite(model: InviteDialogViewModel) {
        // With no listener set, the confirmed invite is dropped and the dialog just closes.
        listener?.onConfirmInvite(model)
        dismissView()
    }


    override fun update(model: InviteDialogViewModel) {
        findViewById<TextView>(R.id.declineInvite).show()
        updateTitleLabel(model)
        updateInfoLabel(model)

    }

    private fun updateTitleLabel(model: InviteDialogViewModel) {
        findViewById<TextView>(R.id.titleLabel).text =
            context.getString(R.string.invite_title, model.userName, model.restaurantName)
    }

    private fun updateInfoLabel(model: InviteDialogViewModel) {
        val pickup = model.order.orderPickupOption().title(context)
        // A missing requested time gives an empty date here, unlike model.date, which would show
        // the current time.
        val date = model.order.requestedTime?.userFriendlyString(context) ?: ""
        // invite_info is parsed as HTML after the date and pickup text are inserted as format
        // arguments.
        findViewById<TextView>(R.id.infoLabel).text = HtmlCompat
            .fromHtml(context.getString(R.string.invite_info, date, pickup), 0)
    }

}
