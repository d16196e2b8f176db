// Stand-in for OtpView (com.mukesh:otpview), which is not served: an EditText that takes at most
// itemCount characters (6 unless set from code) and calls its OnOtpCompletionListener with the text
// once itemCount characters are typed.
package com.mukesh;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatEditText;

public class OtpView extends AppCompatEditText {

  private int itemCount = 6;
  private OnOtpCompletionListener onOtpCompletionListener;

  public OtpView(Context context) {
    this(context, null);
  }

  public OtpView(Context context, AttributeSet attrs) {
    this(context, attrs, androidx.appcompat.R.attr.editTextStyle);
  }

  public OtpView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setItemCount(itemCount);
  }

  public int getItemCount() {
    return itemCount;
  }

  public void setItemCount(int itemCount) {
    this.itemCount = itemCount;
    setFilters(new InputFilter[] {new InputFilter.LengthFilter(itemCount)});
  }

  public void setOtpCompletionListener(OnOtpCompletionListener otpCompletionListener) {
    this.onOtpCompletionListener = otpCompletionListener;
  }

  @Override
  protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    super.onTextChanged(text, start, lengthBefore, lengthAfter);
    if (onOtpCompletionListener != null && text.length() == itemCount) {
      onOtpCompletionListener.onOtpCompleted(text.toString());
    }
  }
}
