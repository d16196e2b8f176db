/*
 * Info dialog about self-service built from a fixed layout; its confirm button calls the
 * listener's understandAction and then closes the dialog. Content and click handler are set up
 * during construction.
 */
package com.zallevio.eatsters.common.dialogs

import android.content.Context
import android.widget.Button

import com.zallevio.eatsters.common.R

class SelfServiceInfoDialog(context: Context) : BaseDialog<SelfServiceInfoDialogListener>(context) {

    init {
        setContentView(R.layout.dialog_self_service_info)
        configure()
    }

    fun configure() {
        findViewById<Button>(R.id.bConfirm)!!.setOnClickListener {
            listener?.understandAction()
            dismiss()
        }
    }
}
