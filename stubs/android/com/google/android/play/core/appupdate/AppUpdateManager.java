// Stand-in for Play Core's AppUpdateManager (com.google.android.play:core talks to the Play Store,
// absent here): with no store to offer one, it answers that no update is available.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public final class AppUpdateManager {
  AppUpdateManager() {}

  public Task<AppUpdateInfo> getAppUpdateInfo() {
    return new Task<>(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE), null);
  }

  /** Starts no flow, since no update is ever available; returns whether one was started. */
  public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode) {
    return false;
  }
}
