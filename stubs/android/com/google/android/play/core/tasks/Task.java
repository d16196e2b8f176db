// Stand-in for Play Core's Task (com.google.android.play:core talks to the Play Store, absent here):
// a finished result or failure; listeners run on the main thread.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<ResultT> {
  private final ResultT result;
  private final Exception exception;

  public Task(ResultT result, Exception exception) {
    this.result = result;
    this.exception = exception;
  }

  /**
   * Always true in this stub, since each task is built already finished; a Play Core task gives
   * false while it is still pending.
   */
  public boolean isComplete() {
    return true;
  }

  public boolean isSuccessful() {
    return exception == null;
  }

  public ResultT getResult() {
    if (exception != null) {
      throw new RuntimeExecutionException(exception);
    }
    return result;
  }

  public Exception getException() {
    return exception;
  }

  public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
    if (exception == null) {
      post(() -> listener.onSuccess(result));
    }
    return this;
  }

  public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
    if (exception != null) {
      post(() -> listener.onFailure(exception));
    }
    return this;
  }

  public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
    post(() -> listener.onComplete(this));
    return this;
  }

  private static void post(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }
}
