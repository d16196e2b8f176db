/*
 * A SwipeRefreshLayout that stops intercepting a gesture once it drifts sideways past half the
 * system touch slop, so horizontally scrolling children keep that gesture. ACTION_DOWN records the
 * starting x and clears the declined flag. Each ACTION_MOVE then compares against that start, and
 * after one decline the layout stays out until the next ACTION_DOWN.
 */
package com.zallevio.eatsters.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class OnlyVerticalSwipeRefreshLayout : SwipeRefreshLayout {

    private val touchSlop : Int

    private var prevX : Float = 0.toFloat()
    private var declined: Boolean = false

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        // Halving the platform slop makes sideways movement count sooner than the default
        // threshold.
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop / 2
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when(event.action) {
            MotionEvent.ACTION_MOVE -> {
                // The distance is measured from the ACTION_DOWN position and not from the last
                // move, so small drifts add up across moves.
                val eventDx = Math.abs(event.x - prevX)

                // Horizontal movement beyond the slop: stop intercepting for the rest of this gesture
                if (declined || eventDx > touchSlop) {
                    declined = true
                    return false
                }
            }
            MotionEvent.ACTION_DOWN -> {
                // Start a new gesture
                MotionEvent.obtain(event).apply {
                    prevX = x
                }
                declined = false
            }
        }

        return super.onInterceptTouchEvent(event)
    }
}
