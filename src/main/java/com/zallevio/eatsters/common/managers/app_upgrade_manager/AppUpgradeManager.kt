/*
 * Runs one-time data migrations when the installed version code differs from the one stored in
 * preferences, then stores the new code. The version is saved only after upgrade returns, so if a
 * migration throws, it is retried on the next call. lastValidVersion separately asks the API for
 * the last valid app version.
 */
package com.zallevio.eatsters.common.managers.app_upgrade_manager

import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.api.EatsterApiService
import com.zallevio.eatsters.common.api.response.base.ApiSuccesResponse
import com.zallevio.eatsters.common.util.BuildConfigHelper
import com.zallevio.eatsters.common.util.PreferenceUtils
import com.zallevio.eatsters.common.util.Preferences

class AppUpgradeManager(val pUtils: PreferenceUtils,
                        val apiService: EatsterApiService) {
    val APP_VERSION_CODE_KEY = "APP_VERSION_CODE_KEY"

    companion object {
        const val MIGRATE_RATE_APP_SETTINGS_VERSION_CODE = 64
    }

    fun lastValidVersion(): Long {
        val response = apiService.getLastValidAppVersion().executeCall()

        if (response is ApiSuccesResponse) {
            try {
                // A non-numeric value such as "1.2" makes toLong throw, and 0 is returned, the
                // same as for a failed call.
                return response.data.appVersion.toLong()
            } catch (e: NumberFormatException) {
                return 0L
            }
        } else {
            return 0L
        }
    }

    fun upgradeIfNeed() {
        val newVersionCode = BuildConfigHelper.VERSION_CODE
        // With no stored value this reads 0, so any nonzero version code triggers the migrations.
        val oldVersionCode = pUtils.getInt(APP_VERSION_CODE_KEY, 0)

        if (oldVersionCode != newVersionCode) {
            upgrade(oldVersionCode, newVersionCode)

            pUtils.savePreferences(APP_VERSION_CODE_KEY, newVersionCode)
        }
    }

    private fun upgrade(oldVersionCode: Int, newVersionCode: Int) {
        migrateRateAppSettings(oldVersionCode)
    }

    // Carries the rate-app settings from the old preferences over to the review manager
    private fun migrateRateAppSettings(oldVersionCode: Int) {
        // Old code 63 migrates and 64 skips; a stored 0 also migrates.
        if (oldVersionCode < MIGRATE_RATE_APP_SETTINGS_VERSION_CODE) {
            val prefs = Preferences.getInstance(DependencyProvider.appContext())
            val appReviewManager = DependencyProvider.appReviewManager()
            // The review manager either disables the prompt or inherits the old launch count.
            if (!prefs.shouldShowRateDialog()) {
                appReviewManager.dontShowRateUsDialog()
            } else {
                appReviewManager.setLaunchTimeToRemindToRateApp(prefs.getLaunchesToRemindToRateApp())
            }
        }
    }
}
