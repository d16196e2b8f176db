/*
 * Walks the account screens the way a user taps them, typing into fields and clicking views, and
 * checks the toast, the stored user and the started activity each answer leaves. Answers come from
 * the server asynchronously, so waitForToast and waitForTabs poll until the expected toast text or
 * a started activity appears before asserting. The seeded accounts (boris with his password and
 * token, and anna) must exist on the server. New users get a nanoTime suffix so each run registers
 * an unused address.
 */
package com.zallevio.eatsters.activities.login

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zallevio.eatsters.AppTest
import com.zallevio.eatsters.R
import com.zallevio.eatsters.activities.tabs.MainTabsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Welcome, login, register and forgotten password, against the backend replacement. */
class AccountJobTest : AppTest() {

    private fun welcome() = start(WelcomeActivity::class.java)

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Only the latest toast's text is compared, so an identical toast shown earlier would also
     * pass. The resource id is resolved through the app so that strings are compared.
     */
    private fun waitForToast(text: Int) = waitFor("toast ${app.getString(text)}") {
        ShadowToast.getTextOfLatestToast() == app.getString(text)
    }

    /**
     * Waits until the activity has started something, then requires it to be the tabs, and idles
     * so the bottom navigation is built before it is counted.
     */
    private fun waitForTabs(from: Activity): MainTabsActivity {
        waitFor("the tabs") { shadowOf(from).peekNextStartedActivity() != null }
        return next(from, MainTabsActivity::class.java).also { idle() }
    }

    /**
     * Five items for a signed-in user and three for a guest, as the tests expect.
     */
    private fun MainTabsActivity.tabCount() = findViewById<BottomNavigationView>(R.id.bottomNavigation).menu.size()

    @Test
    fun welcomeOpensRegisterLoginOrTheTabs() {
        prefs.isFirstStart = false
        val welcome = welcome()
        // Each button starts its screen from the same welcome activity, so the three clicks are
        // checked in turn without leaving it.
        welcome.click(R.id.bCreateAccount)
        next(welcome, RegisterActivity::class.java)
        welcome.click(R.id.bLogin)
        next(welcome, LoginActivity::class.java)
        welcome.click(R.id.flLoginLater)
        assertEquals(3, next(welcome, MainTabsActivity::class.java).also { idle() }.tabCount())
        // Leaving welcome by later clears the in-welcome flag.
        assertFalse(prefs.isInWelcome)
    }

    @Test
    fun guestTappingTheCartIsAskedForAnAccount() {
        // No user is signed in, so the cart is tapped as a guest.
        pastWelcome()
        val tabs = start(MainTabsActivity::class.java)
        idle()
        tabs.click(R.id.rlPay)
        val welcome = next(tabs, WelcomeActivity::class.java)
        assertEquals(app.getString(R.string.not_so_fast), welcome.findViewById<TextView>(R.id.tvWelcomeTitle).text.toString())
    }

    @Test
    fun loginWithKnownUserReachesTabsAndWrongPasswordIsRefused() {
        val welcome = welcome()
        welcome.click(R.id.bLogin)
        val login = next(welcome, LoginActivity::class.java)
        login.type(R.id.etEmail, "boris@example.com")
        login.type(R.id.etPassword, "wrong")
        login.click(R.id.bLogin)
        // The wrong password must leave no stored user and start no activity.
        waitForToast(R.string.login_screen_wrong_credentials)
        assertNull(prefs.user)
        assertNull(shadowOf(login).peekNextStartedActivity())

        // Only the password is corrected on the same screen. The stored token must then be the
        // seeded boris account's.
        login.type(R.id.etPassword, "boris1234")
        login.click(R.id.bLogin)
        val tabs = waitForTabs(login)
        assertEquals("token-boris", prefs.user!!.token)
        assertEquals(5, tabs.tabCount())
    }

    @Test
    fun registerRefusesTakenEmailThenReachesTabsLoggedIn() {
        val register = welcome().apply { click(R.id.bCreateAccount) }.let { next(it, RegisterActivity::class.java) }
        val unique = System.nanoTime()
        register.type(R.id.etNickname, "Newbie$unique")
        register.type(R.id.etEmail, "anna@example.com")
        register.type(R.id.etPassword, "secret12")
        register.click(R.id.bRegister)
        waitForToast(R.string.err_account_exists)
        assertNull(prefs.user)

        // Only the email changes, made unique by the nanoTime value. The nickname typed before is
        // reused.
        register.type(R.id.etEmail, "new$unique@example.com")
        register.click(R.id.bRegister)
        val tabs = waitForTabs(register)
        assertEquals("new$unique@example.com", prefs.user!!.email)
        assertNotNull(prefs.user!!.token)
        assertEquals(5, tabs.tabCount())
    }

    @Test
    fun forgottenPasswordAnswersKnownAndUnknownEmail() {
        val login = welcome().apply { click(R.id.bLogin) }.let { next(it, LoginActivity::class.java) }
        login.click(R.id.tvForgottenPassword)
        val forgotten = next(login, ForgottenPasswordActivity::class.java)
        // The same screen answers both addresses: the check-your-email toast for a known one and
        // the didn't-find toast for an unknown one.
        forgotten.type(R.id.etEmail, "anna@example.com")
        forgotten.click(R.id.bConfirm)
        waitForToast(R.string.check_your_email_for_new_passw)
        forgotten.type(R.id.etEmail, "nobody@example.com")
        forgotten.click(R.id.bConfirm)
        waitForToast(R.string.didnt_find_email_address)
    }
}
