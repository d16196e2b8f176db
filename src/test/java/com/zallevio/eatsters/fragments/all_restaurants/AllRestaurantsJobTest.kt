/*
 * Opens the all-restaurants tab, the bottom-navigation item with id 2, for a newly signed-in user
 * after locate() sets a device fix. Row titles come from the RecyclerView's laid-out children.
 * Follow taps are checked against the profile the server returns, and a refresh is started through
 * the layout's private listener. openAllRestaurants must run first, because list() and titles()
 * read the fragment on top of the current tab.
 */
package com.zallevio.eatsters.fragments.all_restaurants

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zallevio.eatsters.BrowseTest
import com.zallevio.eatsters.R
import com.zallevio.eatsters.activities.tabs.MainTabsActivity
import com.zallevio.eatsters.common.adapter.AllRestaurantsAdapter
import com.zallevio.eatsters.common.fragments.restaurant_details.RestaurantDetailsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AllRestaurantsJobTest : BrowseTest() {

    private fun openAllRestaurants(): MainTabsActivity {
        val main = startMain()
        // The view is looked up by the menu item id 2, not by its position.
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).findViewById<android.view.View>(2).performClick()
        idle()
        return main
    }

    /**
     * The list is looked up anew on each call, so it always belongs to the fragment on top of the
     * tab.
     */
    private fun MainTabsActivity.list() = (topOfTab() as AllRestaurantsTabFragment).requireView().findViewById<RecyclerView>(R.id.list)

    private fun MainTabsActivity.titles(): List<String> {
        // The wait ends only when the real adapter has replaced any placeholder and at least one
        // row is laid out.
        waitFor("the list") { list().adapter is AllRestaurantsAdapter && list().childCount > 0 }
        // Only rows that are laid out are read, so the titles are those of the visible children,
        // in screen order.
        return (0 until list().childCount).map { list().getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() }
    }

    @Test
    fun theTabListsTheRestaurantsAroundAndOpensOnesDetails() {
        val token = signInNewUser()
        locate()
        val main = openAllRestaurants()
        // the first list is around the fix the device already knows
        val titles = main.titles()
        assertTrue(titles.containsAll(listOf("Pizzeria Napoli", "Burger Dock", "Zelená Miska")))
        assertTrue("Trnava is too far", titles.none { it.startsWith("Trnavsk") })

        // follow from the bell, then unfollow
        val row = main.list().getChildAt(titles.indexOf("Burger Dock"))
        row.findViewById<android.view.View>(R.id.ivImageOverlay).performClick()
        // Restaurant 2 appears in the server's subscriptions once the bell tap is processed.
        waitFor("the follow") { subscriptions(token).contains(2) }
        row.findViewById<android.view.View>(R.id.ivImageOverlay).performClick()
        waitFor("the unfollow") { !subscriptions(token).contains(2) }

        row.performClick()
        idle()
        val details = main.topOfTab() as RestaurantDetailsFragment
        // Tapping the row opens the details of restaurant 2.
        assertEquals(2, details.restaurantId)
    }

    private fun subscriptions(token: String): List<Int> {
        val profile = call("GET", "v3/user/profile", "", token)
        // Reads the fields from a "data" wrapper when the profile has one, otherwise from the top
        // level.
        val data = profile.getAsJsonObject("data") ?: profile
        // A profile without a subscriptions array counts as no subscriptions.
        return data.getAsJsonArray("subscriptions")?.map { it.asJsonObject["id"].asInt } ?: listOf()
    }

    @Test
    fun pullToRefreshLoadsWhatChangedOnTheServer() {
        val token = signInNewUser()
        locate()
        val main = openAllRestaurants()
        main.titles()
        // Follows restaurant 3 on the server directly, so only a refresh can bring the change into
        // the list already shown.
        call("POST", "v3/restaurants/3/subscribe", "", token)
        val refresh = (main.topOfTab() as AllRestaurantsTabFragment).requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // what a pull calls: the layout's refresh listener
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The wait ends once the refreshed list marks restaurant 3 as subscribed.
        waitFor("the followed restaurant") {
            (main.list().adapter as? AllRestaurantsAdapter)?.items?.firstOrNull { it.id == 3 }?.isSubscribed == true
        }
    }
}
