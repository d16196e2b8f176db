// Stand-in for Play Core's ReviewManager (com.google.android.play:core talks to the Play Store, absent
// here): it stands for a device that has the store, so a review flow is handed out and launching it
// completes; the store's own rating sheet isn't rebuilt.
package com.google.android.play.core.review;

import android.app.Activity;
import com.google.android.play.core.tasks.Task;

public final class ReviewManager {
  ReviewManager() {}

  public Task<ReviewInfo> requestReviewFlow() {
    return new Task<>(new ReviewInfo() {}, null);
  }

  /** The flow ends at once, as the store's does when the user closes its sheet. */
  public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
    return new Task<>(null, null);
  }
}
