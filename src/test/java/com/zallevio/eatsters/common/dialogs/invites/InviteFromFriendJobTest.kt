/*
 * Tests an invitation to join another user's order, opened from a deep link. A second account
 * places an eat-in order on the fake app server, and the test reads the order's invite code back
 * from the server. The signed-in user then opens a VIEW link carrying that code in the main tabs,
 * which show an InviteFromFriendDialog. Accepting copies the friend's restaurant, pick-up option,
 * table, seats and time into the shared order state. Declining is recorded on the server order. An
 * invite whose time has passed, or an unknown code, is reported as a SnackBarMsg on EventBus.
 */
package com.zallevio.eatsters.common.dialogs.invites

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.zallevio.eatsters.AppTest
import com.zallevio.eatsters.DependencyProvider
import com.zallevio.eatsters.R
import com.zallevio.eatsters.activities.tabs.MainTabsActivity
import com.zallevio.eatsters.appServer
import com.zallevio.eatsters.call
import com.zallevio.eatsters.common.events.SnackBarMsg
import com.zallevio.eatsters.orderField
import com.zallevio.eatsters.placeOrder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Job 7: an invite from a friend, opened from its link. */
class InviteFromFriendJobTest : AppTest() {

    /** Boris's order at Pizzeria Napoli, eaten in at table 7 for 3 at [requested] (epoch seconds); its id. */
    private fun borisOrder(requested: Long): Int =
        appServer.placeOrder("token-boris", ""","pick_up_option":2,"table_number":7,"booked_seats":3,"requested_time":$requested""")

    /**
     * The code is read from the friend's own order through the server API, using the friend's
     * token.
     */
    private fun inviteCode(orderId: Int) = appServer.call("GET", "v3/orders/$orderId", "token-boris")["inviteCode"].asString

    /** Anna opens the invite link; returns the dialog once the main screen shows it. */
    private fun openInvite(code: String): Pair<MainTabsActivity, InviteFromFriendDialog> {
        // The invited user signs in first, so the main screen handles the link as that account.
        signIn()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://invites.example/invite?code=$code"))
        val main = start(MainTabsActivity::class.java, link)
        // Several invites can be opened in one test, so the code takes the last shown dialog of
        // this type, which is the newest.
        waitFor("the invite dialog") { ShadowDialog.getShownDialogs().any { it is InviteFromFriendDialog } }
        return main to ShadowDialog.getShownDialogs().last { it is InviteFromFriendDialog } as InviteFromFriendDialog
    }

    /**
     * Epoch seconds, the unit the requested_time field of the order uses.
     */
    private fun nowSeconds() = System.currentTimeMillis() / 1000

    @Test
    fun acceptingOpensTheRestaurantWithTheFriendsTimeAndPlace() {
        val orders = DependencyProvider.orderStateManager()
        // Clearing the order first means the wait below can only be met by the order that
        // accepting the invite sets.
        orders.order = null
        // Two hours ahead, so the invite is still open to join.
        val at = nowSeconds() + 2 * 3600
        val (_, dialog) = openInvite(inviteCode(borisOrder(at)))
        // The decline button becomes visible only once the invite details have come back from the
        // server.
        waitFor("the invite from the server") { dialog.findViewById<View>(R.id.declineInvite).visibility == View.VISIBLE }
        val title = dialog.findViewById<TextView>(R.id.titleLabel).text.toString()
        assertTrue(title, title.contains("Boris") && title.contains("Pizzeria Napoli"))

        dialog.findViewById<View>(R.id.confirmInvite).performClick()
        waitFor("the restaurant with the invite preset") { orders.order?.invitedOrder == true }
        val order = orders.order!!
        assertEquals(1, order.restaurant.id)
        assertEquals(2, order.pickUpOption)
        assertEquals(7, order.placeNumber)
        assertEquals(3, order.bookedSeats)
        // The order stores seconds, but the calendar holds milliseconds. For example, an `at` of
        // 1,000 seconds becomes 1,000,000 ms.
        assertEquals(at * 1000, orders.requestedTime!!.timeInMillis)
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun decliningSendsTheDeclineAndAnOldOrUnknownInviteSaysSo() {
        // The listener collects every snack bar text posted on the default EventBus. It is
        // unregistered in finally, so later tests don't receive these events.
        val said = mutableListOf<String>()
        val listener = object {
            @Subscribe
            fun on(msg: SnackBarMsg) { said += msg.msg }
        }
        EventBus.getDefault().register(listener)
        try {
            val id = borisOrder(nowSeconds() + 3600)
            val (main, dialog) = openInvite(inviteCode(id))
            waitFor("the invite from the server") { dialog.findViewById<View>(R.id.declineInvite).visibility == View.VISIBLE }
            dialog.findViewById<View>(R.id.declineInvite).performClick()
            waitFor("the decline") { !dialog.isShowing }
            // The server order's declinedBy field holds a single entry, 1, after the decline.
            assertEquals(listOf(1), appServer.orderField(id, "declinedBy"))

            // An order whose time has passed can't be joined any more.
            openInvite(inviteCode(borisOrder(nowSeconds() - 600)))
            waitFor("the refusal") { said.isNotEmpty() }
            // Removing the message empties the list, so the next wait only passes on a new one.
            assertEquals(main.getString(R.string.invite_time_is_passed), said.removeAt(0))

            // The server has no invite under this code.
            openInvite("NOSUCHCODE")
            waitFor("the failure") { said.isNotEmpty() }
            assertEquals(main.getString(R.string.failed_to_fetch_invite_info), said[0])
        } finally {
            EventBus.getDefault().unregister(listener)
        }
    }
}
