/*
 * Shows an update prompt whose single button asks the listener to update the app, then dismisses
 * the dialog; there is no cancel callback.
 */
package com.zallevio.eatsters.common.dialogs

import android.content.Context
import android.widget.Button
import com.zallevio.eatsters.common.R

class ForceAppUpdateDialog(context: Context) : BaseDialog<ForceAppUpdateDialogListener>(context) {

    init {
        setContentView(R.layout.dialog_force_app_update)
        configure()
    }

    fun configure(){

        val bConfirm = findViewById<Button>(R.id.bConfirm)
        bConfirm.isEnabled = true
        bConfirm.setOnClickListener {
            listener?.updateApp()
            dismiss()
        }
    }
}
