/*
 * Callback contract for bottom sheet state changes and slide offsets.
 */
package com.zallevio.eatsters.dialogs

import android.view.View

interface BottomSheetCallBack {
    fun onStateChanged(view: View, newState: Int)
    fun onSlide(view: View, slideOffset: Float)
}
