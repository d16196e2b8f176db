package com.zallevio.eatsters.common.activities.meal_customization.pager

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.viewpager.widget.ViewPager

/**
 * We need to intercept the touch events in order to pass the inputs to the correct view.
 * The direction of a swipe is found by comparing the x values of the MotionEvents.
 */
class DirectionPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    var listener: DirectionPagerListener? = null
    /**
     * Paging slop: smaller moves are still blocked but do not notify the listener.
     */
    private val mTouchSlop: Int = ViewConfiguration.get(context).scaledPagingTouchSlop
    private var direction: Direction = Direction.ALL
    private var initialXValue: Float = 0f

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false here keeps the pager from scrolling for a blocked gesture.
        return if (isSwipeAllowed(event)) {
            super.onTouchEvent(event)
        } else {
            false
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (isSwipeAllowed(event)) {
            super.onInterceptTouchEvent(event)
        } else {
            false
        }
    }

    private fun isSwipeAllowed(event: MotionEvent): Boolean {
        // If swipe is allowed then always return true
        if (direction === Direction.ALL) {
            return true
        }

        // If swipe is disabled always return false
        if (direction === Direction.NONE) {
            return false
        }

        // Each gesture's start x is taken on ACTION_DOWN; later moves are measured against it.
        if (event.action == MotionEvent.ACTION_DOWN) {
            initialXValue = event.x
            return true
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            try {
                val diffX = event.x - initialXValue

                // Right detection
                if (diffX > 0 && direction === Direction.RIGHT) {
                    if (Math.abs(diffX) > mTouchSlop) {
                        listener?.disabledSwipeLeftDetected()
                    }
                    // Blocked even within the slop, so small moves in this direction never reach
                    // the pager.
                    return false
                } else if (diffX < 0 && direction === Direction.LEFT) {
                    // Left detection
                    if (Math.abs(diffX) > mTouchSlop) {
                        listener?.disabledSwipeRightDetected()
                    }
                    return false
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Moves the other way, ACTION_UP and ACTION_CANCEL pass through, so the pager still ends
        // the gesture.
        return true
    }

    fun setAllowedSwipeDirection(direction: Direction) {
        this.direction = direction
    }
}
