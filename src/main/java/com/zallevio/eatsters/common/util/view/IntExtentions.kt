/*
 * Resolves an Int resource id against a Context, either into a color value or into a dimension in
 * pixels.
 */
package com.zallevio.eatsters.common.util.view

import android.content.Context
import androidx.core.content.ContextCompat

fun Int.toColorInt(context: Context) : Int {
    return ContextCompat.getColor(context, this)
}

fun Int.resToPx(context: Context) : Float {
    return context.resources.getDimension(this)
}
