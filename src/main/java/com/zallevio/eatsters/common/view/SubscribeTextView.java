/*
 * Shows a follow toggle as a text view: a bell icon, a follow or following label or a follower
 * count, a text color and an optional background, all derived from five state fields. Each init
 * overload fills in defaults and passes them to the five-argument version, which stores the state
 * and redraws. The constructors redraw with the field defaults, so the view shows the not-followed
 * look until init is called.
 */
package com.zallevio.eatsters.common.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatTextView;

import com.zallevio.eatsters.common.R;

public class SubscribeTextView extends AppCompatTextView {

    /**
     * State read by handleStateChange; changes only become visible when handleStateChange runs,
     * which only the constructors and init do.
     */
    private boolean isSubscribed = false;
    private boolean isDrawableEnd = false;
    private boolean isTextVisible = true;
    private boolean hasBackground = false;
    @Nullable
    private Integer numberOfFollowers = null;

    public SubscribeTextView(Context context) {
        super(context);
        handleStateChange();
    }

    public SubscribeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleStateChange();
    }

    public SubscribeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        handleStateChange();
    }

    @UiThread
    public void init(boolean isSubscribed) {
        init(isSubscribed, false, true);
    }

    @UiThread
    public void init(boolean isSubscribed, boolean isDrawableEnd) {
        init(isSubscribed, isDrawableEnd, true);
    }

    @UiThread
    public void init(boolean isSubscribed, boolean isDrawableEnd, boolean isTextVisible) {
        init(isSubscribed, isDrawableEnd, isTextVisible, false);
    }

    @UiThread
    public void init(boolean isSubscribed, boolean isDrawableEnd, boolean isTextVisible, boolean hasBackground) {
        init(isSubscribed, isDrawableEnd, isTextVisible, hasBackground, null);
    }

    /**
     * Changes text, drawables and background, hence the UI thread. A non-null follower count
     * replaces the follow/following label with a plural string: 3 formats followers_number with
     * quantity 3 and argument 3.
     */
    @UiThread
    public void init(boolean isSubscribed,
                     boolean isDrawableEnd,
                     boolean isTextVisible,
                     boolean hasBackground,
                     @Nullable Integer numberOfFollowers) {
        this.isSubscribed = isSubscribed;
        this.isDrawableEnd = isDrawableEnd;
        this.isTextVisible = isTextVisible;
        this.hasBackground = hasBackground;
        this.numberOfFollowers = numberOfFollowers;
        handleStateChange();
    }

    private void handleStateChange() {
        int drawableRes;
        // The subscribed flag picks the bell icon and the text color; the color stays, while the
        // label is decided again in the block below.
        if (isSubscribed) {
            drawableRes = R.drawable.bell_icon_subscribed;
            setText(R.string.following);
            setTextColor(getResources().getColor(R.color.colorAccent));
        } else {
            drawableRes = R.drawable.bell_icon;
            setText(R.string.follow);
            setTextColor(getResources().getColor(R.color.colorPrimaryText));
        }

        // Set the label
        if (isTextVisible) {
            // The follower count takes precedence over the subscribed state for the label and
            // serves as both the plural quantity and the format argument.
            if (numberOfFollowers != null) {
                setText(getContext().getResources()
                        .getQuantityString(R.plurals.followers_number, numberOfFollowers, numberOfFollowers));

            } else if (isSubscribed) {
                setText(R.string.following);

            } else {
                setText(R.string.follow);
            }

        } else {
            // Show empty text
            setText("");
        }

        // Set drawable on desired end
        if (isDrawableEnd) {
            // With isDrawableEnd the icon goes in the end slot, otherwise in the start slot;
            // intrinsic bounds keep the drawable's own size.
            setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRes, 0);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
        }

        // Set background
        if (hasBackground) {
            // The background follows the subscribed flag; without hasBackground it is set to null,
            // so an earlier background is removed on re-init.
            Drawable background = getResources().getDrawable(isSubscribed ? R.drawable.button_green_light : R.drawable.button_gray_angular);
            setBackground(background);
        } else {
            setBackground(null);
        }
    }
}
