/*
 * Drives the app's first screens under Robolectric and checks where each start leads. The intro
 * asks for fine location and goes on to welcome whatever the answer, a signed-in user lands on
 * five tabs, and a guest lands on three after tapping later. Each test sets the stored state
 * (first start, signed-in user) before starting an activity, then takes the activity that one
 * starts. One more test sends errors through the global RxJava error hook and catches what reaches
 * the current thread's uncaught handler.
 */
package com.zallevio.eatsters.activities

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zallevio.eatsters.AppTest
import com.zallevio.eatsters.R
import com.zallevio.eatsters.activities.login.WelcomeActivity
import com.zallevio.eatsters.activities.tabs.MainTabsActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import io.reactivex.plugins.RxJavaPlugins
import java.io.IOException

/** The start: the intro on a first start, the tabs for a returning logged-in user. */
class StartJobTest : AppTest() {

    @Test
    fun introDoneAsksForLocationAndGrantedOrDeniedReachesWelcome() {
        // Both answers run in one test, denied first. isFirstStart is set back to true each round
        // because the previous round asserts that it became false.
        for (answer in listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            prefs.isFirstStart = true
            val intro = start(IntroActivity::class.java)
            // The pager is found by walking the decor view tree by type, not by id.
            val pager = pagerIn(intro.window.decorView)
            // Continue is pressed on the last page, count - 1 (page 2 of 3 pages), so the intro is
            // at its end when the request is expected.
            pager.currentItem = pager.adapter!!.count - 1
            idle()
            intro.findViewById<View>(R.id.bContinue).performClick()

            // Robolectric records the request instead of showing a system dialog, and the intro
            // must still be open while it waits for the answer.
            val request = shadowOf(intro).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)
            assertFalse(intro.isFinishing)
            // The answer is fed back by hand with the recorded request code and permissions, in
            // place of the system dialog's result.
            intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(answer))

            next(intro, WelcomeActivity::class.java)
            assertTrue(intro.isFinishing)
            assertFalse(prefs.isFirstStart)
        }
    }

    @Test
    fun returningLoggedInUserLandsOnTheTabs() {
        // A stored user makes the launcher skip intro and welcome. Five bottom menu items are the
        // signed-in tab set, against three for a guest.
        signIn()
        val tabs = next(launch(), MainTabsActivity::class.java)
        idle()
        assertEquals(5, tabs.findViewById<BottomNavigationView>(R.id.bottomNavigation).menu.size())
    }

    @Test
    fun launcherShowsWelcomeToAGuestUntilLaterIsTapped() {
        prefs.isFirstStart = false
        // With the intro marked done and no user, the launcher's next screen must be welcome.
        val welcome = next(launch(), WelcomeActivity::class.java)
        welcome.findViewById<View>(R.id.flLoginLater).performClick()
        assertTrue(welcome.isFinishing) // Back from the tabs doesn't lead to it
        // A second launch after later goes straight to the tabs, so the choice is remembered.
        // Three items is the guest tab set.
        val tabs = next(launch(), MainTabsActivity::class.java)
        idle()
        assertEquals(3, tabs.findViewById<BottomNavigationView>(R.id.bottomNavigation).menu.size())
    }

    @Test
    fun theStartsRxHandlerIgnoresAConnectionErrorThatCameAfterItsStreamWentAndCrashesOnAFault() {
        val uncaught = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val before = thread.uncaughtExceptionHandler
        // The handler is swapped on this thread so a rethrown error lands in the list instead of
        // failing the test. The finally block restores it even if onError throws.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            RxJavaPlugins.onError(IOException("connection reset")) // delivered wrapped as undeliverable
            RxJavaPlugins.onError(NullPointerException())
        } finally {
            thread.uncaughtExceptionHandler = before
        }
        // Only the NullPointerException may reach the handler, while the IOException must be
        // swallowed, so exactly one entry of that class is expected.
        assertEquals(listOf(NullPointerException::class.java), uncaught.map { it.javaClass })
    }

    private fun launch(): SplashActivity {
        // The package manager's launch intent for this package is the same one the home screen
        // sends, and it is started on the splash.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return start(SplashActivity::class.java, launch)
    }

    /**
     * Depth-first search. A child group with no pager throws, runCatching swallows that and the
     * loop tries the next child, and the first pager found returns from pagerIn through the inline
     * let.
     */
    private fun pagerIn(view: View): ViewPager {
        if (view is ViewPager) return view
        (view as ViewGroup).let { group ->
            for (i in 0 until group.childCount) (group.getChildAt(i) as? ViewGroup)?.let { runCatching { return pagerIn(it) } }
        }
        // Reached when neither the view nor any descendant group is a pager. A caller one level up
        // treats this as not found here.
        throw NoSuchElementException("no pager")
    }
}
