/*
 * Derives corner and side-midpoint PointF values from a RectF's edges, and each getter builds a
 * new point on every access.
 */
package com.zallevio.eatsters.common.util.view

import android.graphics.PointF
import android.graphics.RectF

val RectF.topRight : PointF
    get() {
        return PointF(right, top)
    }

val RectF.topLeft : PointF
    get() {
        return PointF(left, top)
    }

val RectF.centerLeft : PointF
    get() {
        // The y value is top plus half the height, so top 10 and bottom 30 give 20.
        return PointF(left, top + (height() / 2.0f))
    }

val RectF.centerRight : PointF
    get() {
        return PointF(right, top + (height() / 2.0f))
    }

val RectF.bottomLeft : PointF
    get() {
        return PointF(left, bottom)
    }

val RectF.bottomRight : PointF
    get() {
        return PointF(right, bottom)
    }
