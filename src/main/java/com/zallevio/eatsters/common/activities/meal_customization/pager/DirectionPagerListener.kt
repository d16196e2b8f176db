/*
 * Callbacks for swipes the pager blocks beyond its touch slop; both default to doing nothing.
 */
package com.zallevio.eatsters.common.activities.meal_customization.pager

interface DirectionPagerListener {
    fun disabledSwipeLeftDetected() {}
    fun disabledSwipeRightDetected() {}
}
