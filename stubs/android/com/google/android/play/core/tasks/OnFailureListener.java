// Stand-in for Play Core's OnFailureListener (com.google.android.play:core talks to the Play Store, absent here).
package com.google.android.play.core.tasks;

public interface OnFailureListener {
  void onFailure(Exception e);
}
