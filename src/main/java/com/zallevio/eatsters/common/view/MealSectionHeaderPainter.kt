/*
 * Paints a header background across the full canvas width. paint computes the bounds, and
 * drawBackground traces a filled, shadowed polygon whose bottom edge has a triangular notch
 * pointing up at rightOffset. Only the canvas width and the constructor values shape the outline.
 */
package com.zallevio.eatsters.common.view

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.zallevio.eatsters.common.util.view.RectFFactory
import com.zallevio.eatsters.common.util.view.bottomLeft
import com.zallevio.eatsters.common.util.view.bottomRight
import com.zallevio.eatsters.common.util.view.topLeft
import com.zallevio.eatsters.common.util.view.topRight

class MealSectionHeaderPainter
constructor(
    private val color: Int,
    private val rightOffset: Float,
    private val shapeHeight: Float,
    private val arrowWidth: Float,
    private val arrowHeight: Float
) : Painter {

    override fun paint(canvas: Canvas) {
        // The height is shapeHeight plus 10, so a shapeHeight of 40 gives a shape 50 px tall from
        // the top edge.
        val bounds = RectFFactory.fromLTWH(0f, 0f, canvas.width.toFloat(), shapeHeight + 10)

        drawBackground(canvas, bounds)
    }

    private fun drawBackground(canvas: Canvas, bounds: RectF) {
        val paint = Paint()
        paint.setColor(color)

        // The shadow has a blur radius of 5 and is shifted 1 px down.
        paint.setShadowLayer(5.0f,0.0f,1.0f, Color.parseColor("#509B9B9B"))

        val path = Path()
        path.moveTo(0.0f,0.0f)   //Start point
        path.lineTo(bounds.bottomLeft.x, bounds.bottomLeft.y) //EDGE 1
        path.lineTo(rightOffset, bounds.bottomLeft.y) //EDGE 2
        // The notch apex sits at the middle of arrowWidth, raised by arrowHeight. An offset of
        // 100, a width of 20 and a height of 8 on a bottom of 50 give (110, 42).
        path.lineTo(rightOffset + (arrowWidth/2), bounds.bottomLeft.y - arrowHeight)
        path.lineTo(rightOffset + arrowWidth, bounds.bottomLeft.y) //EDGE 3
        path.lineTo(bounds.bottomRight.x, bounds.bottomRight.y) //EDGE 4
        path.lineTo(bounds.topRight.x, bounds.topRight.y) //EDGE 5
        path.lineTo(bounds.topLeft.x, bounds.topLeft.y) //EDGE 6
        path.close()
        canvas.drawPath(path, paint)
    }

}
