/*
 * Forwards dialog dismissal to a weakly held OnDismissListener and drops the event once that
 * listener has been garbage collected.
 */
package com.zallevio.eatsters.dialogs

import android.content.DialogInterface
import java.lang.ref.WeakReference

class WeakDismisListener(dismisListener: DialogInterface.OnDismissListener) : DialogInterface.OnDismissListener {

    private var weakListener: WeakReference<DialogInterface.OnDismissListener>? = WeakReference(dismisListener)

    private val listener: DialogInterface.OnDismissListener? get() = weakListener?.get()

    override fun onDismiss(dialogInterface: DialogInterface?) {
        listener?.onDismiss(dialogInterface)
    }

}
