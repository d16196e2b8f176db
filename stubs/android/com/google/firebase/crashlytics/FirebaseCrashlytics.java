// Stand-in for Firebase Crashlytics (firebase-crashlytics needs a configured Firebase app and sends
// reports to Google's servers): nothing is collected or sent, so the collection switch has nothing to
// turn on.
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {
  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

  private FirebaseCrashlytics() {}

  public static FirebaseCrashlytics getInstance() {
    return INSTANCE;
  }

  public void setCrashlyticsCollectionEnabled(boolean enabled) {}
}
