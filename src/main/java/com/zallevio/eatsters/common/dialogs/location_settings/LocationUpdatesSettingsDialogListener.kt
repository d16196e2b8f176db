/*
 * Callback run after the location settings dialog has stored new time and distance settings.
 */
package com.zallevio.eatsters.common.dialogs.location_settings

interface LocationUpdatesSettingsDialogListener {

    fun applyLocationUpdatesSettings()

}
