/*
 * Checks the active-order bubble on the main tabs screen as the number of active orders goes from
 * one to two to none. With one placed order the bubble shows with no badge, and a tap starts order
 * tracking for that order's id. After a second order the badge reads 2 and a tap switches to the
 * orders tab instead. Once both orders' payments are cancelled, the bubble hides. Each server-side
 * change is followed by posting NotificationArrivedEvent on the default EventBus before the next
 * wait.
 */
package com.zallevio.eatsters.fragments.restaurants

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zallevio.eatsters.OrderJobTest
import com.zallevio.eatsters.allFragments
import com.zallevio.eatsters.R
import com.zallevio.eatsters.activities.tabs.MainTabsActivity
import com.zallevio.eatsters.common.activities.order_tracking.OrderTrackingActivity
import com.zallevio.eatsters.common.events.NotificationArrivedEvent
import com.zallevio.eatsters.common.fragments.orders.OrdersFragment
import com.zallevio.eatsters.fragments.TabsFragment
import com.zallevio.eatsters.fragments.restaurants.slider.OrderBubbleFragment
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ActiveOrderBubbleJobTest : OrderJobTest() {

    @Test
    fun bubbleOpensTrackingForOneOrderTheOrdersTabForSeveralAndHidesWithNone() {
        newUser()
        val first = placeOrder(2, 205, 2.2)
        val main = start(MainTabsActivity::class.java)
        val bubble = main.findViewById<View>(R.id.activeOrderBubleContainer)
        val badge = main.findViewById<TextView>(R.id.activeOrdersBadge)
        waitFor("the bubble") { bubble.visibility == View.VISIBLE && main.allFragments().any { it is OrderBubbleFragment } }
        assertEquals(View.GONE, badge.visibility)
        bubble.performClick()
        // The tracking intent's order id extra defaults to 0 when missing, which would not match
        // the first order's id.
        assertEquals(first, started(main, OrderTrackingActivity::class.java).getIntExtra(OrderTrackingActivity.ORDER_ID_KEY, 0))

        val second = placeOrder(3, 304, 2.4)
        EventBus.getDefault().post(NotificationArrivedEvent()) // as a push refreshes it
        waitFor("two orders") { badge.visibility == View.VISIBLE && badge.text.toString() == "2" }
        bubble.performClick()
        idle()
        // The test expects the orders tab's menu item id to be TAB_ORDERS + 1, and the
        // OrdersFragment to be the one visible.
        assertEquals(TabsFragment.TAB_ORDERS + 1, main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
        assertTrue(main.allFragments().single { it is OrdersFragment }.isVisible)

        // blockingFirst waits for each cancellation to finish before the refresh event is posted.
        api.paymentCancelled(first).blockingFirst()
        api.paymentCancelled(second).blockingFirst()
        EventBus.getDefault().post(NotificationArrivedEvent())
        waitFor("the bubble to hide") { bubble.visibility != View.VISIBLE }
    }
}
