/*
 * Drives MainTabsActivity through its bottom navigation bar under Robolectric. It checks that each
 * tab keeps its own fragment stack, that a SwitchTabEvent posted on the default EventBus selects a
 * tab, that a guest gets a shorter bar, and that the orders badge counts the user's active orders.
 * The tap helper clicks a bar item view and then idles the main looper, so the fragment
 * transaction has run before topOfTab is read. Each test sets up the user before startMain,
 * because the bar's size differs between a signed-in user and a guest.
 */
package com.zallevio.eatsters.activities.tabs

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.nex3z.notificationbadge.NotificationBadge
import com.zallevio.eatsters.BrowseTest
import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.events.SwitchTabEvent
import com.zallevio.eatsters.common.fragments.orders.OrdersFragment
import com.zallevio.eatsters.common.fragments.restaurant_details.RestaurantDetailsFragment
import com.zallevio.eatsters.fragments.all_restaurants.AllRestaurantsTabFragment
import com.zallevio.eatsters.fragments.qr.ToTableFragment
import com.zallevio.eatsters.fragments.restaurants.RestaurantsFragment
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TabsJobTest : BrowseTest() {

    private fun MainTabsActivity.bar() = findViewById<BottomNavigationView>(R.id.bottomNavigation)

    /**
     * Bar item views carry the tab index plus one as their id. So tap(1) clicks the view with id
     * 2, which is the item the first test then finds checked.
     */
    private fun MainTabsActivity.tap(tab: Int) {
        bar().findViewById<android.view.View>(tab + 1).performClick()
        idle()
    }

    @Test
    fun switchingTabsKeepsEachTabsStack() {
        signIn()
        val main = startMain()
        assertEquals(5, main.bar().menu.size())
        assertTrue(main.topOfTab() is RestaurantsFragment)

        main.tap(1)
        assertTrue(main.topOfTab() is AllRestaurantsTabFragment)
        (main.topOfTab() as AllRestaurantsTabFragment).push(RestaurantDetailsFragment().apply { restaurantId = 2 })
        idle()
        main.tap(2)
        assertTrue(main.topOfTab() is ToTableFragment)
        main.tap(1)
        assertTrue("tab 1 keeps its pushed details", main.topOfTab() is RestaurantDetailsFragment)
        assertTrue(main.bar().menu.findItem(2).isChecked)

        // SwitchTabEvent takes the tab index, so index 4 selects the menu item with id 5. After
        // idling, that tab's top fragment is the orders list.
        EventBus.getDefault().post(SwitchTabEvent(4))
        idle()
        assertTrue(main.topOfTab() is OrdersFragment)
        assertTrue(main.bar().menu.findItem(5).isChecked)
    }

    @Test
    fun aGuestGetsNoProfileOrOrdersTabAndIsNotSwitchedThere() {
        pastWelcome()
        val main = startMain()
        // A guest's bar has three items, so there are no items with id 4 or 5.
        assertEquals(3, main.bar().menu.size())
        assertNull(main.bar().menu.findItem(4))
        // The event for index 4 has no item to land on, so the first tab stays on the restaurants
        // list.
        EventBus.getDefault().post(SwitchTabEvent(4))
        idle()
        assertTrue(main.topOfTab() is RestaurantsFragment)
    }

    @Test
    fun theOrdersBadgeShowsTheActiveOrdersCount() {
        val token = signInNewUser()
        // Two orders of one meal each are placed on the server for the new user, so the badge must
        // come to show 2.
        repeat(2) {
            call("POST", "v3/orders", """{"order":{"restaurant_id":2,"order_items_attributes":[{"meal_id":201,"amount":1}]}}""", token, json = true)
        }
        val main = startMain()
        val badge = main.findViewById<NotificationBadge>(R.id.ordersBadge)
        waitFor("the badge") { badge.textView.text.toString() == "2" }
        // drawn above the opaque bar it overlaps
        assertTrue(badge.z > main.bar().z)
    }
}
