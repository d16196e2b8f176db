/*
 * Drives a rate-the-app prompt from three stored values: a launch countdown, a finished-order
 * counter and an opt-out flag. Launches count the first down from launchesCount, and finished
 * orders count the second up. The prompt is due once the countdown is at or below zero, at least
 * ordersCount orders are recorded and the user has not opted out.
 */
package com.zallevio.eatsters.common.managers.app_review_manager

import com.zallevio.eatsters.common.util.PreferenceUtils

class AppReviewManagerImpl(
    private val pUtils: PreferenceUtils,
    private val launchesCount: Int = 5,
    private val ordersCount: Int = 2

) : AppReviewManager {

    companion object {
        // preference keys
        private const val LAUNCHES_TO_REMIND_KEY: String = "LAUNCHES_TO_REMIND"
        private const val ORDER_EVENTS_TO_REMIND_KEY: String = "ORDER_EVENTS_TO_REMIND_KEY"
        private const val CAN_SHOW_RATE_US_DIALOG_KEY: String = "CAN_SHOW_RATE_US_DIALOG_KEY"
    }

    override fun shouldShowReviewDialog(): Boolean {
        // With defaults on a fresh install, five launches take the countdown from 5 to 0 and two
        // finished orders reach 2, so this turns true.
        return canShowRateUsDialog() && launchesToRemindToRateApp() <= 0 && orderEventsToRemindToRateApp() >= ordersCount
    }

    private fun launchesToRemindToRateApp(): Int {
        // An unset key falls back to launchesCount, so the first launch stores launchesCount minus
        // one.
        return pUtils.getInt(LAUNCHES_TO_REMIND_KEY, launchesCount)
    }


    private fun orderEventsToRemindToRateApp(): Int {
        return pUtils.getInt(ORDER_EVENTS_TO_REMIND_KEY, 0)
    }

    private fun canShowRateUsDialog(): Boolean {
        return pUtils.getBoolean(CAN_SHOW_RATE_US_DIALOG_KEY, true)
    }


    override fun handleNewLaunchEvent() {
        // The countdown has no floor and keeps going negative, which still satisfies the
        // at-or-below-zero check.
        pUtils.savePreferences(LAUNCHES_TO_REMIND_KEY, launchesToRemindToRateApp() - 1)
    }

    override fun handleOrderFinishedEvent() {
        pUtils.savePreferences(
            ORDER_EVENTS_TO_REMIND_KEY,
            orderEventsToRemindToRateApp() + 1
        )
    }

    override fun dontShowRateUsDialog() {
        pUtils.savePreferences(CAN_SHOW_RATE_US_DIALOG_KEY, false)
    }


    override fun remindMeLater() {
        // Only the launch countdown restarts; recorded orders stay, so the prompt returns after
        // launchesCount more launches.
        pUtils.savePreferences(LAUNCHES_TO_REMIND_KEY, launchesCount)
    }

    override fun resetSettings() {
        pUtils.savePreferences(LAUNCHES_TO_REMIND_KEY, launchesCount)
        // The opt-out flag is left as it is.
        pUtils.savePreferences(ORDER_EVENTS_TO_REMIND_KEY, 0)
    }

    override fun setLaunchTimeToRemindToRateApp(times: Int) {
        // Values above launchesCount are capped, so 8 stores 5; zero or negative values are stored
        // as given and already meet the launch condition.
        if (times <= launchesCount) {
            pUtils.savePreferences(LAUNCHES_TO_REMIND_KEY, times)
        } else {
            pUtils.savePreferences(LAUNCHES_TO_REMIND_KEY, launchesCount)
        }
    }

}
