package com.zallevio.eatsters.common.dialogs.common

import android.view.MotionEvent
import android.view.View

/**
 * Consumes every touch on the bottom sheet so it doesn't reach the views behind it
 */
internal object ConsumeTouchListener : View.OnTouchListener {

    /**
     * Returning true marks every event as handled.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return true
    }
}
