/*
 * Checks two prompts of the tabs. The forced update dialog is driven by the
 * eatsters.minAndroidVersion system property, and the review prompts by the review manager's
 * launch and order counters. Each launch goes through the splash like a real start, so the version
 * check and launch counting happen on the way to the tabs. The property is cleared after every
 * test. The review tests reset the counters first because the preferences outlive a single test.
 */
package com.zallevio.eatsters.activities.tabs

import android.view.View
import com.zallevio.eatsters.AppTest
import com.zallevio.eatsters.DependencyProvider
import com.zallevio.eatsters.R
import com.zallevio.eatsters.activities.SplashActivity
import com.zallevio.eatsters.common.dialogs.ForceAppUpdateDialog
import com.zallevio.eatsters.common.events.OrderFinishedEvent
import androidx.lifecycle.ViewModelProvider
import com.zallevio.eatsters.fragments.TabsViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 10 (force update) and 9 (rate the app). */
class ForceUpdateAndRateAppJobTest : AppTest() {

    @After
    fun acceptEveryBuild() {
        // Clearing the property after each test keeps one test's limit from reaching the next.
        System.clearProperty("eatsters.minAndroidVersion")
    }

    private fun launch(): MainTabsActivity {
        pastWelcome()
        val splash = start(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
        return next(splash, MainTabsActivity::class.java)
    }

    /**
     * The URI of the next activity started from the tabs, or null if none was started.
     */
    private fun marketLink(main: MainTabsActivity) = shadowOf(main).nextStartedActivity?.data?.toString()

    @Test
    fun aBuildBelowTheLowestAcceptedOneIsSentToTheStore() {
        // With 2 as the lowest accepted build the dialog must appear. Confirming must open the
        // store page for this package and close the dialog.
        System.setProperty("eatsters.minAndroidVersion", "2")
        val main = launch()
        waitFor("the update dialog") { ShadowDialog.getLatestDialog() is ForceAppUpdateDialog }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.bConfirm).performClick()
        assertEquals("market://details?id=${app.packageName}", marketLink(main))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun theLowestAcceptedBuildOrAnAnswerThatIsNoNumberShowsNothing() {
        // 1 is the lowest accepted build itself and v2 is no number, and neither may show the
        // dialog. A fixed sleep and idle give the check time to answer, since there is no dialog
        // to wait for.
        for (version in listOf("1", "v2")) {
            System.setProperty("eatsters.minAndroidVersion", version)
            launch()
            Thread.sleep(500)
            idle()
            assertFalse(version, ShadowDialog.getLatestDialog() is ForceAppUpdateDialog)
        }
    }

    /** The review counters live in a preferences object kept for the whole test run: start from a fresh install's. */
    private fun freshReviewManager() = DependencyProvider.appReviewManager().apply {
        // The can-show flag is set true again after the reset, as a fresh install is expected to
        // have it.
        resetSettings()
        DependencyProvider.pUtils().savePreferences("CAN_SHOW_RATE_US_DIALOG_KEY", true)
    }

    @Test
    fun afterFiveLaunchesAndTwoOrdersTheStoresReviewFlowRunsAndCountingStartsOver() {
        val review = freshReviewManager()
        // Four created and destroyed tabs plus the launch below make five launches.
        repeat(4) { build(MainTabsActivity::class.java).destroy() }
        // The ViewModel is taken from the launched tabs, so the order events reach the instance
        // the activity uses.
        val tabs = ViewModelProvider(launch())[TabsViewModel::class.java]
        tabs.onMessageEvent(OrderFinishedEvent())
        // One order is still below the threshold of two.
        assertFalse(review.shouldShowReviewDialog())
        // The second order reaches the thresholds: the store's review flow is asked for and
        // launched, and when it ends the counting starts over.
        tabs.onMessageEvent(OrderFinishedEvent())
        assertTrue(review.shouldShowReviewDialog())
        // Idling lets the store's review flow run and end, which must reset the counters.
        idle()
        assertFalse(review.shouldShowReviewDialog())
        // From zero, five launches and two orders must reach the thresholds again.
        repeat(5) { review.handleNewLaunchEvent() }
        repeat(2) { review.handleOrderFinishedEvent() }
        assertTrue(review.shouldShowReviewDialog())
    }

    @Test
    fun theAppsOwnRateDialogAnswers() {
        val review = freshReviewManager()
        review.setLaunchTimeToRemindToRateApp(0)
        repeat(2) { review.handleOrderFinishedEvent() }
        val main = launch()

        // Later: asked again only after five more launches.
        main.showRateAppDialog()
        // Later hides the prompt until five more launches.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvRateLater).performClick()
        assertFalse(review.shouldShowReviewDialog())
        repeat(5) { review.handleNewLaunchEvent() }
        assertTrue(review.shouldShowReviewDialog())

        // Rate now: the store opens and the app asks no more.
        main.showRateAppDialog()
        // Rate now must open the store page, stop further prompts and close the dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvRateNow).performClick()
        assertEquals("market://details?id=${app.packageName}", marketLink(main))
        assertFalse(review.shouldShowReviewDialog())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
