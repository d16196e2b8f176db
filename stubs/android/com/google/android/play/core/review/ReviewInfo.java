// Stand-in for Play Core's ReviewInfo (com.google.android.play:core talks to the Play Store, absent
// here): a handle to a review flow, handed out by ReviewManager.requestReviewFlow only.
package com.google.android.play.core.review;

public abstract class ReviewInfo {
  ReviewInfo() {}
}
