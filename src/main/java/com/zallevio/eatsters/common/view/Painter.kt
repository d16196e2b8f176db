/*
 * Draws onto a supplied Canvas, as MealSectionHeaderBGView does when it hands off its onDraw.
 */
package com.zallevio.eatsters.common.view

import android.graphics.Canvas

interface Painter {
    fun paint(canvas: Canvas)
}
