/*
 * Display actions for the review dialog: templates, send button, loading, completion.
 */
package com.zallevio.eatsters.common.dialogs

interface OrdereReviewView {
    fun showTemplateMessages()
    fun hideTemplateMessages()
    fun enableSendButton()
    fun disableSendButton()
    fun successFullySendReview()
    fun showLoading()
}
