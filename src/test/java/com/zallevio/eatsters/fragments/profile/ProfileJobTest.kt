/*
 * Drives the profile tab, the bottom-navigation item with id 4, against the app server. The tests
 * cover the subscription list with its unfollow button, the nickname and phone dialogs including
 * refused input, and logout. profileOf signs in, opens the tab and waits until the email from the
 * server is shown, so the checks that follow see a loaded profile. Emails and nicknames carry
 * System.nanoTime(), so each run registers a fresh user and unique names on the same server.
 */
package com.zallevio.eatsters.fragments.profile

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.stripe.android.model.PaymentMethod
import com.zallevio.eatsters.AppTest
import com.zallevio.eatsters.R
import com.zallevio.eatsters.activities.login.WelcomeActivity
import com.zallevio.eatsters.activities.tabs.MainTabsActivity
import com.zallevio.eatsters.appServer
import com.zallevio.eatsters.call
import com.zallevio.eatsters.common.dialogs.ChangeNicknameDialog
import com.zallevio.eatsters.common.dialogs.ChangePhoneNumberDialog
import com.zallevio.eatsters.register
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 8: the profile tab. */
class ProfileJobTest : AppTest() {

    /** A new user signed in on the main screen with the profile tab open; returns the screen. */
    private fun profileOf(email: String, token: String): MainTabsActivity {
        // The token and email are stored before the activity starts, so the profile loads for that
        // user.
        signIn(token, email)
        val main = start(MainTabsActivity::class.java)
        idle()
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).findViewById<View>(4).performClick()
        // The safe calls cover the moments before the profile view is inflated.
        waitFor("the profile from the server") { main.findViewById<TextView>(R.id.tvEmail)?.text?.toString() == email }
        return main
    }

    /**
     * Reads the user's profile from the server as a JSON object, which the tests then read fields
     * from.
     */
    private fun serverProfile(token: String) = appServer.call("GET", "v3/user/profile", token)

    @Test
    fun profileTabShowsTheUserAndUnfollowsFromTheList() {
        val email = "profile-${System.nanoTime()}@example.com"
        // The extra text is appended to the registration request to set the nickname.
        val token = appServer.register(email, "&nickname=Nick${System.nanoTime()}")
        // Following restaurant 2 before the tab opens makes the list start with exactly one row.
        appServer.call("POST", "v3/restaurants/2/subscribe", token)

        val main = profileOf(email, token)
        val list = main.findViewById<RecyclerView>(R.id.rvSubscribes)
        waitFor("the subscriptions") { list.adapter?.itemCount == 1 }
        // The name shown is the nickname the server holds.
        assertEquals(serverProfile(token)["nickname"].asString, main.findViewById<TextView>(R.id.tvName).text.toString())
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Burger Dock", row.findViewById<TextView>(R.id.tvTitle).text.toString())

        // Tapping the row's follow button unfollows it; the wait checks that the server's list is
        // empty.
        row.findViewById<View>(R.id.tvFollow).performClick()
        waitFor("the unfollow on the server") { serverProfile(token)["subscriptions"].asJsonArray.size() == 0 }
    }

    @Test
    fun nicknameAndPhoneChangesAndRefusedInput() {
        val email = "nick-${System.nanoTime()}@example.com"
        val token = appServer.register(email)
        val main = profileOf(email, token)

        main.findViewById<View>(R.id.ibEditNickname).performClick()
        val nickDialog = ShadowDialog.getLatestDialog() as ChangeNicknameDialog
        val nickField = nickDialog.findViewById<EditText>(R.id.etNickname)
        val nickConfirm = nickDialog.findViewById<Button>(R.id.bConfirm)
        // Confirm stays disabled while the field is empty.
        assertTrue(!nickConfirm.isEnabled)
        // Anna's nickname is taken: the server refuses it and the dialog stays for another try.
        nickField.setText("Anna")
        nickConfirm.performClick()
        // The refused nickname ends in the operation_failed toast.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.operation_failed) }
        // After the refusal the dialog stays open with its confirm button visible for another try.
        assertTrue(nickDialog.isShowing && nickConfirm.visibility == View.VISIBLE)
        val nick = "N${System.nanoTime()}"
        nickField.setText(nick)
        nickConfirm.performClick()
        waitFor("the new nickname") { !nickDialog.isShowing }
        // The new nickname shows on the profile screen and on the server.
        assertEquals(nick, main.findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals(nick, serverProfile(token)["nickname"].asString)

        main.findViewById<View>(R.id.ibEditPhone).performClick()
        val phoneDialog = ShadowDialog.getLatestDialog() as ChangePhoneNumberDialog
        val phoneField = phoneDialog.findViewById<EditText>(R.id.etPhoneNumber)
        // Under 6 digits the number is refused without asking the server.
        phoneField.setText("12345")
        phoneDialog.findViewById<Button>(R.id.bConfirm).performClick()
        // The invalid-number toast appears right after the click, with no wait.
        assertEquals(main.getString(R.string.phone_number_invalid), ShadowToast.getTextOfLatestToast())
        assertTrue(phoneDialog.isShowing)
        phoneField.setText("905111222")
        phoneDialog.findViewById<Button>(R.id.bConfirm).performClick()
        waitFor("the new phone") { !phoneDialog.isShowing }
        val phone = serverProfile(token)["phone"].asString
        // The server stores the number with a leading plus and a prefix ahead of the typed digits,
        // and the profile shows that stored form.
        assertTrue(phone, phone.startsWith("+") && phone.endsWith("905111222"))
        assertEquals(phone, main.findViewById<TextView>(R.id.tvPhone).text.toString())
    }

    @Test
    fun logoutClearsTheUserAndCardsAndOpensWelcome() {
        val main = profileOf("anna@example.com", "token-anna")
        // A card is saved to prefs first, so the logout's clearing of payment methods can be seen.
        prefs.addPaymentMethod(PaymentMethod("pm_1", "card", null))
        prefs.setPaymentMethodId("pm_1")

        main.findViewById<View>(R.id.tvLogout).performClick()

        // Logout clears the user and the cards and sets the welcome flag.
        assertNull(prefs.user)
        assertTrue(prefs.paymentMethods.isEmpty())
        assertTrue(prefs.isInWelcome)
        assertTrue(main.isFinishing)
        // It finishes the main screen and starts WelcomeActivity.
        assertEquals(WelcomeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
