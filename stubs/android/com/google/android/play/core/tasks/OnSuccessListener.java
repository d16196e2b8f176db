// Stand-in for Play Core's OnSuccessListener (com.google.android.play:core talks to the Play Store, absent here).
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
  void onSuccess(ResultT result);
}
