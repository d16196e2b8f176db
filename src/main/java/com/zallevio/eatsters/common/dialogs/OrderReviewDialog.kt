/*
 * Shows a dialog where the user rates a finished order with stars, picks ready-made messages or
 * types a comment, and then posts the review. Star, message and text events come in through the
 * StarView listener, the messages adapter delegate and a TextWatcher. Each event updates rating,
 * the shared MsgTemplate selected flags or comment, and then works out again whether the send
 * button is enabled. orderReviewInfo must be set before show, because onStart dismisses the dialog
 * without it and the request takes its order id from it.
 */
package com.zallevio.eatsters.common.dialogs

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.dialogs.order_review.MsgTemplate
import com.zallevio.eatsters.common.dialogs.order_review.OrderReviewMsgsAdapter
import com.zallevio.eatsters.common.dialogs.order_review.OrderReviewMsgsAdapterDelegate
import com.zallevio.eatsters.common.model.OrderReviewInfo
import com.zallevio.eatsters.common.model.OrderReviewRequest
import com.zallevio.eatsters.common.util.KeyboardHelper
import com.zallevio.eatsters.common.util.Toasts
import com.zallevio.eatsters.common.util.hide
import com.zallevio.eatsters.common.util.show
import com.zallevio.eatsters.common.view.StarView
import com.zallevio.eatsters.common.view.StarViewListener
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Acts as both view and presenter, so the presenter callbacks call the view methods on this same
 * object.
 */
class OrderReviewDialog(context: Context) : BaseDialog<OrderReviewDialogListener>(context), StarViewListener, OrdereReviewView, OrderReviewPresenter, OrderReviewMsgsAdapterDelegate {

    var orderReviewInfo: OrderReviewInfo? = null

    /**
     * The last template is the custom one, and picking it opens the keyboard on the comment field.
     * A message's index in this list is the id sent with the review, so reordering the list
     * changes the ids.
     */
    var templateMsgs = listOf(
        MsgTemplate(context.getString(R.string.order_review_msg1)),
        MsgTemplate(context.getString(R.string.order_review_msg2)),
        MsgTemplate(context.getString(R.string.order_review_msg3)),
        MsgTemplate(context.getString(R.string.order_review_msg4)),
        MsgTemplate(context.getString(R.string.order_review_msg5), isCustomMsg = true)
    )

    var comment = ""

    /**
     * Stays -1 until a star is chosen; enableSendButton does nothing while it is not positive.
     */
    var rating = -1

    init {
        setContentView(R.layout.dialog_order_review)
        findViewById<Button>(R.id.sendButton)!!.setOnClickListener { sendButtonTapped() }
        findViewById<EditText>(R.id.commentTextField)!!.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateComment(s?.toString().orEmpty())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        findViewById<RecyclerView>(R.id.msgsList)!!.also { msgsList ->
            val adapter = OrderReviewMsgsAdapter(ArrayList(templateMsgs), this)
            msgsList.adapter = adapter
            adapter.notifyDataSetChanged()
        }

        findViewById<StarView>(R.id.starView)!!.listener = this

        // Clears the shared review manager's data each time a dialog is built.
        DependencyProvider.orderReviewManager().clearData()
    }

    fun getSelectedMsgs(): List<MsgTemplate> = templateMsgs.filter { it.selected }

    override fun onStart() {
        super.onStart()
        val orderReviewInfo = orderReviewInfo
        // Without review info there is nothing to title or send, so the dialog closes at once.
        if (orderReviewInfo == null) {
            dismiss()
        } else {
            configure(orderReviewInfo)
        }
    }

    fun configure(info: OrderReviewInfo) {
        // The title shows the restaurant name and the order date as day.month.four-digit year.
        val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        findViewById<TextView>(R.id.titleLabel)!!.text = context.getString(R.string.order_review_msg, info.restaurantName, dateFormat.format(info.orderDate))
    }

    fun sendButtonTapped() {
        showLoading()

        // Ids are the positions of the selected messages among all templates
        val templateIds = templateMsgs
            .mapIndexed { index, templateMsg -> index to templateMsg }
            .filter { it.second.selected }
            .map { it.first }

        // For example, selecting the first and third templates gives [0, 2]. The do/while(false)
        // lets break skip the request when orderReviewInfo is null, and return ends the method
        // once the call is queued.
        do {
            val orderReviewInfo = orderReviewInfo
            val orderReviewReq =
                if (orderReviewInfo == null) {
                    break
                } else {
                    OrderReviewRequest(orderReviewInfo.orderId, rating, comment, templateIds)
                }

            // On success the listener is told and the dialog closes; on failure the send button
            // comes back and an error toast shows the response code.
            DependencyProvider.apiService().sendOrderReview(orderReviewReq.orderId, orderReviewReq).enqueueCallFromUI({
                successFullySendReview()
            },{
                hideLoading()
                Toasts.errorToast(context, it.code)
            })

            return
        } while (false)
    }

    override fun showTemplateMessages() {
        findViewById<LinearLayout>(R.id.msgTemplatesContainer)!!.show()
    }

    override fun hideTemplateMessages() {
        findViewById<LinearLayout>(R.id.msgTemplatesContainer)!!.hide()
    }

    override fun enableSendButton() {
        // Only enables once a rating above zero exists, so a message or text change made before
        // any star is chosen leaves the button as it is.
        if (rating > 0) {
            findViewById<Button>(R.id.sendButton)!!.isEnabled = true
        }
    }

    override fun disableSendButton() {
        findViewById<Button>(R.id.sendButton)!!.isEnabled = false
    }

    override fun successFullySendReview() {
        listener?.reviewWasSended()
        dismiss()
    }

    override fun showLoading() {
        findViewById<ProgressBar>(R.id.pbLoading)!!.show()
        // INVISIBLE keeps the button's space in the layout while the progress bar shows.
        findViewById<Button>(R.id.sendButton)!!.visibility = View.INVISIBLE
    }

    fun hideLoading() {
        findViewById<Button>(R.id.sendButton)!!.show()
        findViewById<ProgressBar>(R.id.pbLoading)!!.visibility = View.GONE
    }

    override fun didSelectRating(rating: Int) {
        // Stores the rating before branching so that the rating check in enableSendButton sees the
        // new value.
        this.rating = rating
        didSelectScore(rating)
    }

    override fun didSelectScore(score: Int) {
        // Below five stars, earlier selections are reset and sending needs at least one message or
        // a non-empty comment; five stars hides the messages and enables sending at once. Example:
        // 3 stars with an empty comment disables the button.
        if (score < 5) {
            templateMsgs.forEach {
                it.selected = false
            }
            findViewById<RecyclerView>(R.id.msgsList)!!.adapter?.notifyDataSetChanged()
            showTemplateMessages()
            updateSendButtonState()
        } else {
            hideTemplateMessages()
            enableSendButton()
        }
    }

    override fun didSelect(msg: MsgTemplate) {
        // Toggles, so tapping the same message twice unselects it.
        msg.selected = !msg.selected
        updateSendButtonState()
    }

    private fun updateSendButtonState() {
        // Example: with no message selected and an empty comment, the button is disabled; one
        // selected message or any typed text enables it, provided rating > 0.
        if (getSelectedMsgs().isEmpty() && comment.isEmpty()) {
            disableSendButton()
        } else {
            enableSendButton()
        }
    }

    override fun updateComment(comment: String) {
        this.comment = comment
        updateSendButtonState()
    }

    override fun didSelectMsg(msg: MsgTemplate) {
        // Keyboard handling needs the owner activity; without one it is skipped, but the message
        // is still toggled.
        ownerActivity?.let { activity ->
            if (msg.isCustomMsg) {
                KeyboardHelper.showKeyboard(activity, findViewById<EditText>(R.id.commentTextField)!!)
            } else {
                KeyboardHelper.hideKeyboard(activity, findViewById<EditText>(R.id.commentTextField)!!)
            }
        }
        didSelect(msg)
        // Redraws the whole list so the toggled selection appears.
        findViewById<RecyclerView>(R.id.msgsList)!!.adapter?.notifyDataSetChanged()
    }
}
