/*
 * Darkens a packed color by taking 10 off each RGB channel, clamped to 0..255, and repacks the
 * result as an opaque color.
 */
package com.zallevio.eatsters.common.util.view

import android.graphics.Color
import androidx.core.math.MathUtils

fun Int.darkerShade() : Int {
    // For example, a red channel of 5 becomes 0, not -5.
    val redDarkerShade = MathUtils.clamp(Color.red(this) - 10, 0, 255)
    val greenDarkerShade = MathUtils.clamp(Color.green(this) - 10, 0, 255)
    val blueDarkerShade = MathUtils.clamp(Color.blue(this) - 10, 0, 255)

    return rgb(redDarkerShade, greenDarkerShade, blueDarkerShade)
}

private fun rgb(red: Int, green: Int, blue: Int): Int {
    return -0x1000000 or (red shl 16) or (green shl 8) or blue
}
