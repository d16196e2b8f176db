// Stand-in for Play Core's RuntimeExecutionException (com.google.android.play:core talks to the Play
// Store, absent here): thrown by getResult of a failed Task.
package com.google.android.play.core.tasks;

public class RuntimeExecutionException extends RuntimeException {
  public RuntimeExecutionException(Throwable cause) {
    super(cause);
  }
}
