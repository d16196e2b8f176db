/*
 * Fully expands a bottom sheet dialog when it is shown and makes it skip the collapsed state.
 */
package com.zallevio.eatsters.dialogs

import android.content.DialogInterface
import android.widget.FrameLayout
import com.zallevio.eatsters.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

class DialogModifier : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface?) {
        // Any other dialog type, or a missing design_bottom_sheet view, makes the whole call a
        // no-op.
        val d = dialogInterface as? BottomSheetDialog
        val bottomSheetInternal = d?.findViewById<FrameLayout>(R.id.design_bottom_sheet)

        bottomSheetInternal?.let {
            val bottomSheetBehaviour = BottomSheetBehavior.from(it)
            bottomSheetBehaviour.state = BottomSheetBehavior.STATE_EXPANDED
            bottomSheetBehaviour.skipCollapsed = true
        }
    }
}
