// Stand-in for Play Core's OnCompleteListener (com.google.android.play:core talks to the Play Store, absent here).
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
  void onComplete(Task<ResultT> task);
}
