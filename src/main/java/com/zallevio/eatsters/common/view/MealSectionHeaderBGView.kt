/*
 * A plain View whose size is fixed at construction and whose drawing is handed entirely to the
 * injected Painter, called after the base draw. Nothing is painted when the canvas is null.
 */
package com.zallevio.eatsters.common.view

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup

class MealSectionHeaderBGView
constructor(
    context: Context,
    width: Int,
    height: Int,
    private val painter: Painter
) : View(context) {

    init {
        // Layout params are set here, so the size comes from the constructor and not from XML.
        layoutParams = ViewGroup.LayoutParams(width, height)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        if (null != canvas) {
            painter.paint(canvas)
        }
    }
}
