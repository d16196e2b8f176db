/*
 * Shows content in a full-screen bottom sheet dialog and tracks the sheet's state across the
 * fragment's lifecycle. onCreateDialog builds a BottomSheetFullScreenDialog and registers this
 * fragment, through weak wrappers, for sheet events and dismissal. onStateChanged records each new
 * state, turns a collapse into a hide and turns a hide into a dismissal. The recorded state is
 * saved in the instance bundle, restored in onActivityCreated and reapplied to the sheet on every
 * resume, while showing and dismissing both tolerate state loss.
 */
package com.zallevio.eatsters.common.dialogs.common

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import com.zallevio.eatsters.common.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Fragment used to display a Full screen Bottom sheet.
 */
open class BSFullScreenFragment : BottomSheetDialogFragment(), BottomSheetCallBack {
    /**
     * Passed to the dialog as its window dim amount when the dialog is built.
     */
    private var dimmedValue: Float = 0.toFloat()
    private var slidingListener: SlidingListener? = null
    var dismisListener: DismisListener? = null
    /**
     * Copied into the dialog in onCreateDialog, so it must be set before the dialog is created;
     * the dialog uses a positive value as a resource id for the window background.
     */
    var dimmedColor: Int = 0
    /**
     * Last BottomSheetBehavior state seen; it stays -1 until a state is reported or restored, and
     * restoreDialogState treats -1 as expanded.
     */
    internal var currentState = -1

    val isExpanded: Boolean
        get() {
            return dialog?.isExpanded ?: false
        }

    interface SlidingListener {
        fun onSlide(slideOffset: Float)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        savedInstanceState?.let {
            val currentState = savedInstanceState.getInt(STATE_KEY)
            // Only positive saved values replace the field, so a saved -1 leaves the default in
            // place.
            if (currentState > 0) {
                this.currentState = currentState
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetFullScreenDialog(requireContext(), dialogTheme(requireContext()))
        // Set before any content view is set, because the dialog chooses its forwarding callback
        // at the moment the content is wrapped.
        dialog.setmBottomSheetCallbackListener(WeakBottomSheetCallback(this))
        dialog.setDimmedColor(dimmedColor)
        dialog.setDimmedValue(dimmedValue)
        return dialog
    }

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        currentState = newState
        // A collapse, for example from back or hideAndDismis, asks the dialog to hide the sheet,
        // and the resulting hidden state dismisses the fragment, but only while it is resumed.
        when (newState) {
            BottomSheetBehavior.STATE_HIDDEN -> {
                if (isResumed) {
                    dismiss()
                }
            }
            BottomSheetBehavior.STATE_COLLAPSED -> {
                dialog?.setHiddenState()
            }
        }
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
        slidingListener?.onSlide(slideOffset)
    }

    override fun onResume() {
        super.onResume()
        restoreDialogState()
    }

    private fun restoreDialogState() {
        // Example: the first resume sees -1, so the sheet expands; a restored collapsed or hidden
        // state is kept; dragging or settling become expanded.
        currentState = when (currentState) {
            BottomSheetBehavior.STATE_HIDDEN -> BottomSheetBehavior.STATE_HIDDEN
            BottomSheetBehavior.STATE_COLLAPSED -> BottomSheetBehavior.STATE_COLLAPSED
            else -> BottomSheetBehavior.STATE_EXPANDED
        }

        dialog?.setState(currentState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_KEY, currentState)
        super.onSaveInstanceState(outState)
    }

    override fun getDialog(): BottomSheetFullScreenDialog? {
        return super.getDialog() as BottomSheetFullScreenDialog?
    }

    /**
     * Held here, since the dialog keeps it only weakly. It takes the place of the fragment's own
     * listener on the dialog, so it hands the dismissal on to the fragment, which then goes.
     */
    private var dismissListener: DialogInterface.OnDismissListener? = null

    override fun onStart() {
        super.onStart()
        // Rebuilt on each start and stored in dismissListener so the target of the weakly held
        // wrapper stays reachable.
        val listener = DialogInterface.OnDismissListener { dialogInterface ->
            dismisListener?.let {
                dismisListener?.onDismiss()
            }
            onDismiss(dialogInterface)
        }
        dismissListener = listener
        dialog?.setOnDismissListener(WeakDismisListener(listener))
    }

    fun hideAndDismis() {
        // Only collapses the sheet; onStateChanged then hides it, and the hidden state dismisses
        // the fragment.
        dialog?.setCollapsedState()
    }

    /**
     * Delegates to [show], which commits the transaction allowing state loss
     */
    override fun showNow(manager: FragmentManager, tag: String?) {
        show(manager, tag)
    }

    /**
     * Adds this fragment and commits allowing state loss
     */
    override fun show(manager: FragmentManager, tag: String?) {
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        ft.commitAllowingStateLoss()
    }

    override fun dismiss() {
        //dismiss without failing after the state has been saved
        super.dismissAllowingStateLoss()
    }

    open fun dialogTheme(context: Context): Int {
        return R.style.BSFullScreenDialogTheme
    }

    companion object {
        private const val STATE_KEY = "currentState"
    }
}
