/*
 * Converts dp to pixels using the display density of the application context.
 */
package com.zallevio.eatsters.common.util

import android.content.Context
import com.zallevio.eatsters.common.DependencyProvider

object Dimens {
    fun context(): Context {
        return DependencyProvider.appContext()
    }

    fun dpToPx(dp: Int): Int {
        val density = context().resources.displayMetrics.density
        // The result is truncated toward zero: 3 dp at density 2.75 gives 8.25, so 8 px.
        return (dp.toFloat() * density).toInt()
    }

    fun cornerRadius(dpValue: Int = 8): Float {
        return dpToPx(dpValue).toFloat()
    }
}
