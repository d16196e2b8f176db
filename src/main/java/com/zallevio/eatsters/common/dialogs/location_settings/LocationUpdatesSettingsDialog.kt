/*
 * Shows the current LocationHelper time and distance settings in two text fields. On confirm, it
 * writes the parsed values back into LocationHelper.settings, tells the listener, and closes.
 */
package com.zallevio.eatsters.common.dialogs.location_settings

import android.content.Context
import android.widget.Button
import android.widget.EditText

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.dialogs.BaseDialog
import com.zallevio.eatsters.common.helpers.LocationHelper

class LocationUpdatesSettingsDialog(context: Context): BaseDialog<LocationUpdatesSettingsDialogListener>(context) {

    init {
        setContentView(R.layout.dialog_location_update_settings)

        // The fields are filled once, when the dialog is built, from whatever the shared settings
        // hold at that moment.
        findViewById<EditText>(R.id.timeFiled).setText(LocationHelper.settings.timeSettings.toString())
        findViewById<EditText>(R.id.distanceFiled).setText(LocationHelper.settings.distanceSettings.toString())

        findViewById<Button>(R.id.bConfirm).setOnClickListener {
            // A field left empty or not a number keeps its setting.
            var time = LocationHelper.settings.timeSettings
            var distance = LocationHelper.settings.distanceSettings
            // Time is parsed first. If its text fails, the catch also skips the distance parse, so
            // distance keeps its old setting even when its own field is valid.
            try {
                time = findViewById<EditText>(R.id.timeFiled).text.toString().trim().toInt()
                distance = findViewById<EditText>(R.id.distanceFiled).text.toString().trim().toInt()

            } catch (e: NumberFormatException) { }

            LocationHelper.settings.distanceSettings = distance
            LocationHelper.settings.timeSettings = time

            // Both settings are stored before this call, so applyLocationUpdatesSettings sees the
            // new values. The dialog closes even with no listener set.
            listener?.applyLocationUpdatesSettings()
            dismiss()
        }
    }

}
