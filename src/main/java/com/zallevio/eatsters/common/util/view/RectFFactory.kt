/*
 * Builds RectF instances from edge or size values, and grows an existing rectangle outward by the
 * same amount on every side.
 */
package com.zallevio.eatsters.common.util.view

import android.graphics.RectF

fun RectF.inflate(delta: Float) : RectF {
    // A delta of 2 turns (0,0,10,10) into (-2,-2,12,12), and a negative delta shrinks it.
    return RectFFactory.fromLTRB(
        this.left - delta,
        this.top - delta,
        this.right + delta,
        this.bottom + delta
    )
}

object RectFFactory {
    fun fromLTRB(left: Float, top: Float, right: Float, bottom: Float): RectF = RectF(left, top, right, bottom)

    fun fromLTWH(left: Float, top: Float, width: Float, height: Float): RectF =
        RectF(left, top, left + width, top + height)
}
