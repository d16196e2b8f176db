/*
 * Bottom sheet behavior that allows dragging only from a band around the sheet's top edge unless
 * dragging from anywhere is enabled. Each intercepted touch recomputes the draggable flag before
 * the base behavior handles the event, so a value passed to setDraggable elsewhere lasts only
 * until the next touch.
 */
package com.zallevio.eatsters.fragments.restaurants;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class CustomBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    private float dragableHeaderHeightInPx = 100;

    private boolean allowDragAllArea = false;

    public CustomBottomSheetBehavior() {
    }

    public CustomBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAllowDragAllArea(boolean allowDragAllArea) {
        setDraggable(allowDragAllArea);
        this.allowDragAllArea = allowDragAllArea;
    }

    public void setDragableHeaderHeightInPx(float dragableHeaderHeightInPx) {
        this.dragableHeaderHeightInPx = dragableHeaderHeightInPx;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // Touch position relative to the sheet's top. The band runs from half the header height
        // above the top to the full height below it: with 100 px, touches at -40 or 90 drag, at
        // -60 or 120 they do not.
        float touchY = event.getY() - child.getY();
        boolean isDraggable = false;

        if (allowDragAllArea) {
            isDraggable = true;
        } else if (touchY > -dragableHeaderHeightInPx/2 && touchY < dragableHeaderHeightInPx) {
            isDraggable = true;
        }

        setDraggable(isDraggable);

        return super.onInterceptTouchEvent(parent, child, event);
    }

    /**
     * Fetches this behavior from a view's CoordinatorLayout params, throwing
     * IllegalArgumentException if the view is not a CoordinatorLayout child or carries a different
     * behavior type.
     */
    public static <V extends View> CustomBottomSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior behavior =
                ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof CustomBottomSheetBehavior)) {
            throw new IllegalArgumentException(
                    "The view is not associated with BottomSheetBehavior");
        }
        return (CustomBottomSheetBehavior<V>) behavior;
    }
}
