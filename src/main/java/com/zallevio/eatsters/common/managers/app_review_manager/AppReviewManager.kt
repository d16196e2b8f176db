/*
 * Contract for deciding when to ask for an app rating and recording the user's answers.
 */
package com.zallevio.eatsters.common.managers.app_review_manager

interface AppReviewManager {
    fun shouldShowReviewDialog(): Boolean
    fun handleNewLaunchEvent()
    fun handleOrderFinishedEvent()
    fun dontShowRateUsDialog()
    fun remindMeLater()
    fun resetSettings()
    fun setLaunchTimeToRemindToRateApp(times:Int)

}
