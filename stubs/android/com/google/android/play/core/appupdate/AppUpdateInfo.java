// Stand-in for Play Core's AppUpdateInfo (com.google.android.play:core talks to the Play Store, absent
// here): what the store says about an update.
package com.google.android.play.core.appupdate;

public final class AppUpdateInfo {
  private final int updateAvailability;

  AppUpdateInfo(int updateAvailability) {
    this.updateAvailability = updateAvailability;
  }

  public int updateAvailability() {
    return updateAvailability;
  }

  /** An update of any type is allowed only when one is available. */
  public boolean isUpdateTypeAllowed(int appUpdateType) {
    return updateAvailability == com.google.android.play.core.install.model.UpdateAvailability.UPDATE_AVAILABLE;
  }
}
