// Stand-in for Play Core's ReviewManager (com.google.android.play:core talks to the Play Store, absent
// here): with no store, requesting a review flow fails, as the real one does without the Play Store.
package com.google.android.play.core.review;

import android.app.Activity;
import com.google.android.play.core.tasks.Task;

public final class ReviewManager {
  ReviewManager() {}

  public Task<ReviewInfo> requestReviewFlow() {
    return new Task<>(null, new IllegalStateException("The Play Store app is not installed"));
  }

  /** The flow ends at once: there is no store to show it. */
  public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
    return new Task<>(null, null);
  }
}
