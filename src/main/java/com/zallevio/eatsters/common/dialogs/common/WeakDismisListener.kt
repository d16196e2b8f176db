/*
 * Forwards dismiss events to an OnDismissListener reached only through a weak reference, so the
 * dialog does not keep it reachable; once the referent is collected, dismissals are silently
 * dropped, which is why BSFullScreenFragment keeps its own listener in a field.
 */
package com.zallevio.eatsters.common.dialogs.common

import android.content.DialogInterface
import java.lang.ref.WeakReference

/**
 * This class is used to listen for OnDismisListener and avoid possible memory leaks
 */

class WeakDismisListener (dismisListener: DialogInterface.OnDismissListener) :DialogInterface.OnDismissListener {

    private var weakListener: WeakReference<DialogInterface.OnDismissListener>? = null

    init {
        weakListener = WeakReference(dismisListener)
    }

    private val listener: DialogInterface.OnDismissListener?
        get() = if (weakListener != null) weakListener!!.get() else null

    override fun onDismiss(dialog: DialogInterface?) {
        listener?.onDismiss(dialog)
    }
}
