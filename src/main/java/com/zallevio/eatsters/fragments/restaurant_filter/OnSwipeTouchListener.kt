/*
 * Turns touch events on a view into horizontal swipe callbacks that subclasses override. Each
 * event goes to a GestureDetector whose inner listener judges flings. onDown returns true so the
 * detector keeps receiving the rest of the gesture. A fling that qualifies calls onSwipeRight or
 * onSwipeLeft.
 */
package com.zallevio.eatsters.fragments.restaurant_filter

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

open class OnSwipeTouchListener(context: Context) : View.OnTouchListener {
    private val gestureDetector = GestureDetector(context, GestureListener())

    fun onTouch(event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // Feeds the confirmed tap back into the outer listener's detector
            onTouch(e)

            return true
        }

        override fun	onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float) : Boolean {
            var result = false

            try {
                if(e1 != null && e2 != null) {
                    val diffY: Float = e2.getY() - e1.getY()
                    val diffX: Float = e2.getX() - e1.getX()

                    // Only flings that move more horizontally than vertically count. For example,
                    // dx 150 with dy 40 passes, and dx 80 with dy 120 is ignored.
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        // Both the distance and the horizontal speed must exceed 100. A 150 px
                        // move at a velocity of 50 is rejected.
                        if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(
                                velocityX
                            ) > SWIPE_VELOCITY_THRESHOLD
                        ) {
                            // A positive dx means the finger moved right.
                            if (diffX > 0) {
                                onSwipeRight()
                            } else {
                                onSwipeLeft()
                            }
                            result = true
                        }
                    }
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            return result
        }

        override fun onDown(e: MotionEvent): Boolean {
            return true
        }
    }

    open fun onSwipeRight() {}

    open fun onSwipeLeft() {}

    companion object {
        private const val SWIPE_THRESHOLD = 100
        private const val SWIPE_VELOCITY_THRESHOLD = 100
    }
}
