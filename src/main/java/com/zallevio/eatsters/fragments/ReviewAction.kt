/*
 * Chooses between a custom review flow and the Play Core review flow, whose variant carries the
 * ReviewInfo it needs.
 */
package com.zallevio.eatsters.fragments

import com.google.android.play.core.review.ReviewInfo

sealed class ReviewAction {
    object Custom : ReviewAction()
    class GoogleReview(val reviewInfo: ReviewInfo) : ReviewAction()
}
