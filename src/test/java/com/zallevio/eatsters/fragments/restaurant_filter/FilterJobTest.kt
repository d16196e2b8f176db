/*
 * Tests the restaurant filter dialog end to end on the main tabs screen, and the filter manager's
 * state directly. The helpers build on each other: nearbyIds waits for the static
 * RestaurantsFragment.restaurants list, openFilter taps the filter button and waits for the
 * dialog's inner RestaurantFilterFragment to have a view, and count reads the button whose text
 * shows the live result count. Each UI test calls signIn, locate and startMain in that order
 * before using them. SearchFilterManager.shared is one object shared across tests, so the last
 * test resets it before and after its checks.
 */
package com.zallevio.eatsters.fragments.restaurant_filter

import android.widget.Button
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zallevio.eatsters.BrowseTest
import com.zallevio.eatsters.laidOut
import com.zallevio.eatsters.offline
import com.zallevio.eatsters.R
import com.zallevio.eatsters.activities.tabs.MainTabsActivity
import com.zallevio.eatsters.fragments.restaurants.RestaurantsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FilterJobTest : BrowseTest() {

    /**
     * Blocks until the static list is non-null, then returns its ids in list order; the !! relies
     * on that wait having passed.
     */
    private fun MainTabsActivity.nearbyIds(): List<Int> {
        waitFor("the nearby list") { RestaurantsFragment.restaurants != null }
        return RestaurantsFragment.restaurants!!.map { it.id }
    }

    private fun MainTabsActivity.openFilter(): RestaurantFilterFragment {
        (topOfTab() as RestaurantsFragment).requireView().findViewById<ImageButton>(R.id.filterButton).performClick()
        idle()
        // Finds the dialog by its tag first and falls back to the first RestaurantFilterDialog
        // among the activity's fragments; first() throws if neither lookup finds one.
        val dialog = supportFragmentManager.findFragmentByTag(RestaurantFilterDialog.tag()) ?: supportFragmentManager.fragments.filterIsInstance<RestaurantFilterDialog>().first()
        var filter: RestaurantFilterFragment? = null
        // The inner fragment can exist in the dialog's child manager before its view is created,
        // so the wait checks the view and keeps the fragment it found for the return.
        waitFor("the filter screen") {
            filter = dialog.childFragmentManager.fragments.filterIsInstance<RestaurantFilterFragment>().firstOrNull()
            filter?.view != null
        }
        return filter!!
    }

    private fun RestaurantFilterFragment.count() = requireView().findViewById<Button>(R.id.countButton)

    @Test
    fun aPickupTypeFilterCountsLiveAndApplyingItReloadsTheList() {
        signIn()
        locate()
        val main = startMain()
        assertEquals(4, main.nearbyIds().size)
        val filter = main.openFilter()
        // The count is checked only after the categories load; with nothing selected, the expected
        // text is the plural form holding all 4 nearby restaurants.
        waitFor("the categories") { (filter.requireView().findViewById<RecyclerView>(R.id.list).adapter?.itemCount ?: 0) > 0 }
        waitFor("the count") { filter.count().text.toString() == app.getString(R.string.filter_result_few, 4) }

        // Selecting tab 1 and idling lets the list rebind to the other filters before its first
        // row is tapped.
        filter.requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        idle()
        val list = filter.requireView().findViewById<RecyclerView>(R.id.list)
        // the other filters: drive-in, eat in, to go, sales
        list.getChildAt(0).findViewById<android.view.View>(R.id.checkMarkButton).performClick()
        // Checking one pickup type fetches the count again; exactly one restaurant matches, so the
        // singular string, which takes no number, is expected.
        waitFor("the drive-in count") { filter.count().text.toString() == app.getString(R.string.filter_result_one) }

        // Tapping the count button applies the pending filter, which must reload the nearby list
        // down to restaurant 1 and store the pickup type as "drive_in".
        filter.count().performClick()
        waitFor("the drive-in restaurants") { RestaurantsFragment.restaurants?.map { it.id } == listOf(1) }
        assertEquals(listOf("drive_in"), SearchFilterManager.shared.pickupTypes)

        // the active filter bar's reset brings every restaurant back
        val bar = (main.topOfTab() as RestaurantsFragment).requireView().findViewById<android.view.View>(R.id.filtersContainer)
        // The active filter bar shows one entry per applied filter, here only the pickup type.
        assertEquals(1, bar.findViewById<RecyclerView>(R.id.filtersList).adapter!!.itemCount)
        bar.findViewById<ImageButton>(R.id.resetFiltersButton).performClick()
        waitFor("every restaurant again") { RestaurantsFragment.restaurants?.size == 4 }
        assertTrue(SearchFilterManager.shared.filterItems.isEmpty())
    }

    @Test
    fun eachFailedCountStopsTheSpinnerAndSaysSo() {
        signIn()
        locate()
        val main = startMain()
        main.nearbyIds()
        val filter = main.openFilter()
        val list = filter.requireView().findViewById<RecyclerView>(R.id.list)
        waitFor("the categories") { (list.adapter?.itemCount ?: 0) > 0 }
        waitFor("the count") { filter.count().text.toString() == app.getString(R.string.filter_result_few, 4) }
        val failed = app.getString(R.string.failed_to_fetch_results_count)
        // With the server offline, the same row is toggled twice (on, then off), and each failed
        // count must show the error text and hide the spinner, so a second failure is handled like
        // the first.
        server.offline {
            repeat(2) {
                list.laidOut().getChildAt(0).findViewById<android.view.View>(R.id.checkMarkButton).performClick()
                waitFor("the count's error") { filter.count().text.toString() == failed }
                assertFalse(filter.requireView().findViewById<android.view.View>(R.id.loading).isShown)
            }
        }
    }

    @Test
    fun onlyAnAppliedSalesToggleFiltersTheLists() {
        val manager = SearchFilterManager.shared
        // Resetting first clears anything the shared manager kept from earlier tests.
        manager.resetState()
        manager.configureFilteringContext()
        // A toggle changes only the temporary request; salesFilter stays false until applyFilter
        // copies it, and resetState clears it again.
        manager.toggle(FilterData("sales", R.string.sales, false, FilterType.WITH_SALES))
        assertTrue(manager.tempRequest().withSales)
        assertFalse("a pending toggle is not applied", manager.salesFilter)
        manager.applyFilter()
        assertTrue(manager.salesFilter)
        manager.resetState()
        assertFalse(manager.salesFilter)
    }
}
