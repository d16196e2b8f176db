/*
 * Adapts BottomSheetBehavior callbacks to a BottomSheetCallBack kept only through a WeakReference;
 * once that listener is collected, every event is dropped.
 */
package com.zallevio.eatsters.dialogs

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.lang.ref.WeakReference

class WeakBottomSheetCallback(bscListener: BottomSheetCallBack) : BottomSheetBehavior.BottomSheetCallback() {

    private var weakListener: WeakReference<BottomSheetCallBack>? = WeakReference(bscListener)
    /**
     * Read on each event rather than cached, so a collected listener yields null.
     */
    private val listener: BottomSheetCallBack? get() = weakListener?.get()

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        listener?.onStateChanged(bottomSheet, newState)
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
        listener?.onSlide(bottomSheet, slideOffset)
    }

}
