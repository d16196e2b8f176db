/*
 * Tests OrderSummaryActivity against orders the OrderJobTest base places on the server. The screen
 * is opened the ways the app opens it: through links and an order notification extra handed to
 * MainTabsActivity, and through direct intents built with OrderSummaryActivity.updateIntent. Each
 * test starts a new user and places its orders before opening a summary. It then waits until the
 * content layout is visible before reading labels and adapters. Further checks follow the intents
 * the summary starts for tracking, dialing, maps, sharing and ordering again, and the dialog shown
 * for an unknown order.
 */
package com.zallevio.eatsters.common.activities.order_summary

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import com.zallevio.eatsters.OrderJobTest
import com.zallevio.eatsters.activities.tabs.MainTabsActivity
import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.activities.meal_customization.MealCustomizationActivity
import com.zallevio.eatsters.common.activities.order_tracking.OrderTrackingActivity
import com.zallevio.eatsters.common.helpers.LinkHelper
import com.zallevio.eatsters.common.model.SideDish
import com.zallevio.eatsters.common.model.order_history.OrderHistory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class OrderSummaryJobTest : OrderJobTest() {

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * shown is true only for VISIBLE, so INVISIBLE and GONE both count as hidden.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun summary(intent: Intent): OrderSummaryActivity {
        val summary = start(OrderSummaryActivity::class.java, intent)
        // Callers read labels only after the content layout is visible, not right after start.
        waitFor("the order on the summary") { summary.shown(R.id.llContent) }
        return summary
    }

    /**
     * rewardPoints defaults to false; only the just-placed test passes true.
     */
    private fun summaryIntent(id: Int, isHistory: Boolean, rewardPoints: Boolean = false) =
        Intent(app, OrderSummaryActivity::class.java).also { OrderSummaryActivity.updateIntent(it, id, isHistory, rewardPoints) }

    @Test
    fun trackLinkOpensTheSummaryWithStatusItemsSidesTotalAndInvite() {
        newUser()
        // The order carries one side dish with amount 2, which the items list shows as the only
        // child of the meal's group.
        val cheese = SideDish("Extra cheese", 1001, 1, 1.0).apply { amount = 2 }
        val id = placeOrder(1, 101, 6.9, sides = listOf(cheese))
        val placed = order(id)

        // The link is handed to MainTabsActivity as an ACTION_VIEW intent. started() returns the
        // summary intent that the main screen starts from it.
        val main = start(MainTabsActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://eatster.app/track?order_id=$id")))
        val summary = summary(started(main, OrderSummaryActivity::class.java))

        // A just-placed order shows the waiting-for-restaurant text in the prep time label.
        assertEquals(summary.getString(R.string.order_info_waiting_for_restaurant_answer), summary.text(R.id.tvPrepTime))
        assertEquals("Pizzeria Napoli", summary.text(R.id.tvRestaurantName))
        assertEquals(summary.getString(R.string.meal_price, 8.9, placed.currency), summary.text(R.id.tvTotalPrice))
        // The list has one group per order item and one child per side dish.
        val items = summary.findViewById<ExpandableListView>(R.id.elvOrderItemList).expandableListAdapter
        assertEquals(1, items.groupCount)
        assertEquals("Margherita", (items.getGroup(0) as com.zallevio.eatsters.common.model.IOrderItem).name)
        assertEquals(1, items.getChildrenCount(0))
        assertEquals("Extra cheese", (items.getChild(0, 0) as com.zallevio.eatsters.common.model.ISideDish).name)
        assertEquals(LinkHelper.inviteUrlWith(placed.inviteCode!!), summary.text(R.id.tvInviteFriend))
        assertTrue(summary.shown(R.id.inviteFriendContainer) && summary.shown(R.id.bTrackOrder) && summary.shown(R.id.tvOrderCancel))

        summary.findViewById<View>(R.id.bTrackOrder).performClick()
        // Track order passes the same order id under ORDER_ID_KEY.
        assertEquals(id, shadowOf(summary).nextStartedActivity.getIntExtra(OrderTrackingActivity.ORDER_ID_KEY, 0))
    }

    @Test
    fun orderDetailsLinkAndOrderNotificationOpenThatOrdersSummary() {
        newUser()
        val id = placeOrder(2, 205, 2.2)
        val link = start(MainTabsActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://eatster.app/download?action=order_details&order_id=$id")))
        assertEquals(id, started(link, OrderSummaryActivity::class.java).getIntExtra(OrderSummaryActivity.ORDER_ID_KEY, 0))
        val push = start(MainTabsActivity::class.java,
            Intent(app, MainTabsActivity::class.java).putExtra("order", "{\"id\":$id,\"status\":\"preparing\"}"))
        val summary = summary(started(push, OrderSummaryActivity::class.java))
        assertEquals("Burger Dock", summary.text(R.id.tvRestaurantName))
    }

    @Test
    fun justPlacedOrderShowsPaymentAndLoyaltyAndIsSavedForReview() {
        newUser()
        val id = placeOrder(1, 102, 9.9)
        // Opened as the checkout opens it after payment.
        val summary = summary(summaryIntent(id, isHistory = false, rewardPoints = true))

        assertTrue(summary.shown(R.id.llPaymentInfo))
        // A just-placed order with reward points shows one loyalty point added.
        assertEquals(summary.resources.getQuantityString(R.plurals.loyalty_points_added, 1, 1), summary.text(R.id.tvLoyaltyPointsAdded))
        val saved = DependencyProvider.pUtils().getString("orderForReviewInfoKey")
        // The order is stored for review under orderForReviewInfoKey, with its id in the JSON. The
        // stored text doubles as the failure message.
        assertTrue(saved, saved.contains("\"orderId\":$id"))
    }

    @Test
    fun cancelDialogCallsTheRestaurantAndNavigationOpensMaps() {
        newUser()
        val id = placeOrder(2, 205, 2.2)
        val summary = summary(summaryIntent(id, isHistory = true))

        summary.findViewById<View>(R.id.tvOrderCancel).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val phone = dialog.findViewById<TextView>(R.id.tvPhoneNumber)
        assertEquals("+421900111002", phone.text.toString())
        // Clicking the restaurant's phone starts ACTION_DIAL, with the number as the data's
        // scheme-specific part.
        phone.performClick()
        val dial = shadowOf(summary).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("+421900111002", dial.data.schemeSpecificPart)

        summary.findViewById<View>(R.id.llNavigate).performClick()
        val maps = shadowOf(summary).nextStartedActivity
        val o = order(id)
        // The maps URL is built from the restaurant coordinates of the order as the server returns
        // it.
        assertEquals("http://maps.google.com/maps?daddr=${o.restaurantLatitude},${o.restaurantLongitude}", maps.data.toString())

        summary.findViewById<View>(R.id.rlInviteFriend).performClick()
        val share = shadowOf(summary).nextStartedActivity
        // Sharing wraps the share intent in a chooser. The invite URL is the inner intent's
        // EXTRA_TEXT.
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals(LinkHelper.inviteUrlWith(o.inviteCode!!),
            share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun finishedOrderOffersOrderAgainAndCanceledOrderShowsCanceled() {
        newUser()
        // Placed under a shifted server time, so the summary shows it as done and hides cancel,
        // tracking and invite.
        val done = serverTimeShifted(-3 * 3600) { placeOrder(3, 301, 7.5) }
        val summary = summary(summaryIntent(done, isHistory = true))
        assertEquals(summary.getString(R.string.order_info_done), summary.text(R.id.tvPrepTime))
        assertTrue(!summary.shown(R.id.tvOrderCancel) && !summary.shown(R.id.bTrackOrder) && !summary.shown(R.id.inviteFriendContainer))
        summary.findViewById<View>(R.id.tvOrderAgain).performClick()
        val again = shadowOf(summary).nextStartedActivity
        assertEquals(MealCustomizationActivity::class.java.name, again.component!!.className)
        // Order again passes the order to MealCustomizationActivity as Gson JSON under
        // "OrderHistory", and the summary finishes.
        val history = com.google.gson.Gson().fromJson(again.getStringExtra("OrderHistory"), OrderHistory::class.java)
        assertEquals(done, history.id)
        assertTrue(summary.isFinishing)

        val canceled = placeOrder(3, 302, 6.9)
        // The second order is canceled before its summary opens, so it shows the canceled text.
        api.paymentCancelled(canceled).blockingFirst()
        val canceledSummary = summary(summaryIntent(canceled, isHistory = true))
        assertEquals(canceledSummary.getString(R.string.order_info_canceled), canceledSummary.text(R.id.tvPrepTime))
    }

    @Test
    fun anOrderTheServerDoesNotKnowEndsInTheInvalidOrderDialog() {
        newUser()
        val summary = start(OrderSummaryActivity::class.java, summaryIntent(999999, isHistory = true))
        waitFor("the invalid order dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // Confirming the invalid order dialog finishes the summary.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(summary.isFinishing)
    }
}
