// Stand-in for Google Pay's AutoResolveHelper (play-services-wallet is not served; billing: never
// ready to pay): once the task completes, its outcome goes to the activity's onActivityResult with the
// request code, as the real helper does; a failed task comes back as RESULT_ERROR with its Status.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class AutoResolveHelper {
  public static final int RESULT_ERROR = 1;
  private static final String EXTRA_STATUS_CODE = "com.google.android.gms.common.api.AutoResolveHelper.status_code";
  private static final String EXTRA_STATUS_MESSAGE = "com.google.android.gms.common.api.AutoResolveHelper.status_message";

  private AutoResolveHelper() {}

  public static <T> void resolveTask(Task<T> task, Activity activity, int requestCode) {
    task.addOnCompleteListener(done -> {
      Intent data = new Intent();
      int resultCode;
      if (done.isSuccessful()) {
        resultCode = Activity.RESULT_OK;
        if (done.getResult() instanceof PaymentData) {
          data.putExtra(PaymentData.EXTRA_PAYMENT_DATA, ((PaymentData) done.getResult()).toJson());
        }
      } else {
        resultCode = RESULT_ERROR;
        Exception e = done.getException();
        data.putExtra(EXTRA_STATUS_CODE, e instanceof ApiException ? ((ApiException) e).getStatusCode() : CommonStatusCodes.INTERNAL_ERROR);
        data.putExtra(EXTRA_STATUS_MESSAGE, e == null ? null : e.getMessage());
      }
      deliverResult(activity, requestCode, resultCode, data);
    });
  }

  public static com.google.android.gms.common.api.Status getStatusFromIntent(Intent data) {
    if (data == null || !data.hasExtra(EXTRA_STATUS_CODE)) {
      return null;
    }
    return new com.google.android.gms.common.api.Status(data.getIntExtra(EXTRA_STATUS_CODE, CommonStatusCodes.INTERNAL_ERROR), data.getStringExtra(EXTRA_STATUS_MESSAGE));
  }

  /** Hands the result to the activity's onActivityResult on the main thread, as the framework would. */
  private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (activity.isFinishing() || activity.isDestroyed()) {
        return;
      }
      try {
        Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onActivityResult.setAccessible(true);
        onActivityResult.invoke(activity, requestCode, resultCode, data);
      } catch (InvocationTargetException e) {
        if (e.getCause() instanceof RuntimeException) {
          throw (RuntimeException) e.getCause();
        }
        throw new IllegalStateException(e.getCause());
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Can't deliver the result to " + activity, e);
      }
    });
  }
}
