package com.zallevio.eatsters.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet fragment that is shown and dismissed allowing state loss, so neither throws after
 * the host has saved its state.
 */
open class BSStateLossDialogFragment : BottomSheetDialogFragment(), BottomSheetCallBack {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The super dialog is a BottomSheetDialog, which DialogModifier relies on. The sheet
        // events reach this fragment through a weak wrapper, so the behavior does not hold it.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.behavior.addBottomSheetCallback(WeakBottomSheetCallback(this))
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Replaces the fragment's own dismiss listener with a weak one that forwards to it.
        dialog?.setOnDismissListener(WeakDismisListener(this))
    }

    override fun onStateChanged(view: View, newState: Int) {
        // A sheet dragged down out of view closes the fragment too.
        if (newState == BottomSheetBehavior.STATE_HIDDEN && isResumed) {
            dismiss()
        }
    }

    override fun onSlide(view: View, slideOffset: Float) {}

    /**
     * Adds this fragment and commits allowing state loss.
     */
    fun safeShow(manager: FragmentManager, tag: String) {
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        ft.commitAllowingStateLoss()
    }

    override fun dismiss() {
        // dismiss without failing after the state has been saved
        super.dismissAllowingStateLoss()
    }

    /**
     * Closes the sheet; subclasses may close their own content first.
     */
    open fun cancel() {
        dismiss()
    }
}
