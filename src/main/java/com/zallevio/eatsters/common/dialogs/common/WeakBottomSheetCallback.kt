/*
 * Forwards the behavior's slide and state events to a BottomSheetCallBack reached only through a
 * weak reference, so registering this callback does not keep that listener reachable.
 */
package com.zallevio.eatsters.common.dialogs.common

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.lang.ref.WeakReference

/**
 * This class is used to listen for BottomSheetCallback and avoid possible memory leaks
 */

class WeakBottomSheetCallback(bscListener: BottomSheetCallBack) : BottomSheetBehavior.BottomSheetCallback() {

    private var weakListener: WeakReference<BottomSheetCallBack>? = null

    /**
     * Null once the referent is collected, after which both overrides do nothing.
     */
    private val listener: BottomSheetCallBack?
        get() = if (weakListener != null) weakListener!!.get() else null

    init {
        weakListener = WeakReference(bscListener)
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
        listener?.onSlide(bottomSheet, slideOffset)
    }

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        listener?.onStateChanged(bottomSheet, newState)
    }
}
