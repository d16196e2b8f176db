/*
 * Declares the sheet state and slide events BSFullScreenFragment receives through
 * WeakBottomSheetCallback.
 */
package com.zallevio.eatsters.common.dialogs.common

import android.view.View

interface BottomSheetCallBack {
    fun onStateChanged(bottomSheet: View, newState: Int)
    fun onSlide(bottomSheet: View, slideOffset: Float)
}
