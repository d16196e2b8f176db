/*
 * Receives message toggles, star scores and comment text from the review dialog.
 */
package com.zallevio.eatsters.common.dialogs

import com.zallevio.eatsters.common.dialogs.order_review.MsgTemplate

interface OrderReviewPresenter {
    fun didSelect(msg: MsgTemplate)
    fun didSelectScore(score: Int)
    fun updateComment(comment: String)
}
