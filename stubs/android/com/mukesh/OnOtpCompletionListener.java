// Stand-in for OtpView's OnOtpCompletionListener (com.mukesh:otpview), which is not served.
package com.mukesh;

public interface OnOtpCompletionListener {
  void onOtpCompleted(String otp);
}
