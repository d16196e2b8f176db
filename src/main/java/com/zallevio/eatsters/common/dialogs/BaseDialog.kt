/*
 * Base plain dialog with a weakly held listener and a borderless look. Its init strips the title,
 * makes the window background transparent and stretches the window to full width. Subclasses then
 * set their content in their own init, which Kotlin runs after this one. On start, the dialog
 * closes if no listener can be reached.
 */
package com.zallevio.eatsters.common.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import java.lang.ref.WeakReference

open class BaseDialog<T>(context: Context) : Dialog(context) {

    private var _listener: WeakReference<T>? = null
    /**
     * Weak reference, so if the listener is collected the getter returns null and onStart closes
     * the dialog.
     */
    var listener: T?
        get() = if (_listener == null) null else _listener!!.get()
        set(value) {
            if (value != null) _listener = WeakReference(value)
        }

    init {
        // Runs before any subclass init, so the title feature is requested before a subclass calls
        // setContentView.
        setupAppearence()
    }

    override fun onStart() {
        super.onStart()

        if (listener == null)
            dismiss() //just kill dialog if not findable even though it maybe up
    }

    open fun setupAppearence() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setDefaultLayoutParams()
    }

    /**
     * Copies the current window attributes first, so only width and height change and every other
     * attribute is kept.
     */
    open fun setDefaultLayoutParams() {
        val window: Window? = window
        if (window != null) {
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(window.attributes)
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.attributes = layoutParams
        }
    }
}
