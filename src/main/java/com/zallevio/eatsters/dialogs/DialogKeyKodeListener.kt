/*
 * Routes a dialog's back-key presses to a KeyBackClickListener held weakly, so the dialog never
 * keeps that listener alive.
 */
package com.zallevio.eatsters.dialogs

import android.content.DialogInterface
import android.view.KeyEvent
import java.lang.ref.WeakReference

/**
 *  Dialog key listener that forwards back presses to a weakly held listener
 */
class DialogKeyKodeListener(
    keyListener: KeyBackClickListener
) : DialogInterface.OnKeyListener, KeyBackClickListener {

    var listener: WeakReference<KeyBackClickListener>? = WeakReference(keyListener)

    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        // Only the key-down half of a back press is forwarded; key-up and every other key return
        // false and are left to the dialog.
        return if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            onKeyBackClicked()
        } else false
    }

    override fun onKeyBackClicked() = listener?.get()?.onKeyBackClicked() ?: false
}
