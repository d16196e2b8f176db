/*
 * Callback the review dialog calls after the review posts, just before dismissing.
 */
package com.zallevio.eatsters.common.dialogs

interface OrderReviewDialogListener {
    fun reviewWasSended()
}
