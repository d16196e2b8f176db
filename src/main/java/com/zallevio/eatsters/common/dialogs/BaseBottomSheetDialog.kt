/*
 * Adds a weakly held listener to a bottom sheet dialog fragment and closes the sheet on start when
 * no listener can be reached. It also clears system window fitting on an ancestor view and applies
 * a fixed theme. The show helpers add the fragment through a transaction they commit themselves,
 * and dismissal always allows state loss.
 */
package com.zallevio.eatsters.common.dialogs

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import com.zallevio.eatsters.common.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.lang.ref.WeakReference

open class BaseBottomSheetDialog<T> : BottomSheetDialogFragment() {

    /**
     * A weak reference, so the dialog does not keep its listener alive; once the listener is
     * collected, the getter returns null.
     */
    private var _listener: WeakReference<T>? = null
    var listener: T?
        get() = if (_listener == null) null else _listener!!.get()
        set(value) {
            // Assigning null is ignored, so an earlier listener stays referenced.
            if (value != null) _listener = WeakReference(value)
        }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Walks three parents up from the content view; if any step is missing or is not a View,
        // nothing is changed.
        val vg = view?.parent?.parent?.parent as? View
        vg?.fitsSystemWindows = false
    }

    override fun onStart() {
        super.onStart()

        // A listener must therefore be assigned before the fragment reaches onStart.
        if (listener == null)
            dismiss() //just kill dialog if not findable even though it maybe up
    }

    override fun getTheme(): Int {
        return R.style.BSFullScreenDialogThemeNew
    }

    /**
     * Adds the fragment itself instead of calling the framework show, so the caller picks whether
     * the commit may lose state.
     */
    fun show(manager: FragmentManager, tag: String, allowStateLoss: Boolean) {
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        if (allowStateLoss) {
            ft.commitAllowingStateLoss()
        } else {
            ft.commit()
        }
    }

    fun safeShow(manager: FragmentManager) {
        // Uses the concrete subclass's simple name as the fragment tag.
        safeShow(manager, javaClass.simpleName)
    }

    fun safeShow(manager: FragmentManager, tag: String) {
        show(manager, tag, true)
    }

    override fun dismiss() {
        // Dismisses allowing state loss, so the call does not throw after the host has saved its
        // state.
        super.dismissAllowingStateLoss()
    }

}
