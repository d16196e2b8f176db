// Stand-in for Firebase Analytics (firebase-analytics needs a configured Firebase app and sends to
// Google's servers): events, with the default parameters added, go to the log instead.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
  private static final String TAG = "FirebaseAnalytics";
  private static FirebaseAnalytics instance;
  private Bundle defaultEventParameters = new Bundle();

  private FirebaseAnalytics() {}

  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new FirebaseAnalytics();
    }
    return instance;
  }

  public void setDefaultEventParameters(Bundle parameters) {
    defaultEventParameters = parameters == null ? new Bundle() : new Bundle(parameters);
  }

  public void logEvent(String name, Bundle params) {
    Bundle event = new Bundle(defaultEventParameters);
    if (params != null) {
      event.putAll(params);
    }
    StringBuilder text = new StringBuilder(name);
    for (String key : event.keySet()) {
      text.append(' ').append(key).append('=').append(event.get(key));
    }
    Log.i(TAG, text.toString());
  }
}
