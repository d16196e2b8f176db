package com.zallevio.eatsters.fragments.search

import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zallevio.eatsters.BrowseTest
import com.zallevio.eatsters.R
import com.zallevio.eatsters.activities.tabs.MainTabsActivity
import com.zallevio.eatsters.common.fragments.restaurant_details.RestaurantDetailsFragment
import com.zallevio.eatsters.common.model.SearchType
import com.zallevio.eatsters.fragments.restaurants.RestaurantsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchJobTest : BrowseTest() {

    private fun MainTabsActivity.openSearch(): SearchFragment {
        (topOfTab() as RestaurantsFragment).requireView().findViewById<ImageButton>(R.id.searchBtn).performClick()
        idle()
        val modal = supportFragmentManager.fragments.filterIsInstance<SearchModalFragment>().first()
        var search: SearchFragment? = null
        waitFor("the search screen") {
            search = modal.childFragmentManager.fragments.filterIsInstance<SearchFragment>().firstOrNull()
            search?.view != null
        }
        return search!!
    }

    private fun SearchFragment.rows(): List<SearchData> {
        val adapter = requireView().findViewById<RecyclerView>(R.id.list).adapter as SearchResultAdapter
        return (0 until adapter.itemCount).map { adapter.items[it] }
    }

    private fun SearchFragment.type(text: String, until: (List<SearchData>) -> Boolean): List<SearchData> {
        requireView().findViewById<EditText>(R.id.mainSearchText).setText(text)
        waitFor("results for $text") { requireView().findViewById<RecyclerView>(R.id.list).adapter != null && until(rows()) }
        return rows()
    }

    private fun SearchFragment.pick(name: String) {
        val list = requireView().findViewById<RecyclerView>(R.id.list)
        val index = rows().indexOfFirst { it is SearchData.Item && it.item.name == name }
        list.scrollToPosition(index)
        idle()
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        idle()
    }

    @Test
    fun aTypedQueryListsRestaurantsInTheirSectionAndPickingOneOpensIt() {
        signIn()
        locate()
        val main = startMain()
        waitFor("the nearby list") { RestaurantsFragment.restaurants != null }
        val search = main.openSearch()
        val rows = search.type("Burger") { rows -> rows.any { it is SearchData.Item && it.item.name == "Burger Dock" } }
        val header = rows.indexOfFirst { it is SearchData.Header && it.searchType == SearchType.RESTAURANT }
        assertTrue(header >= 0)
        assertTrue(rows.drop(header + 1).takeWhile { it is SearchData.Item }
            .any { (it as SearchData.Item).item.name == "Burger Dock" })

        search.pick("Burger Dock")
        waitFor("the details") { main.topOfTab() is RestaurantDetailsFragment }
        assertEquals(2, (main.topOfTab() as RestaurantDetailsFragment).restaurantId)
    }

    @Test
    fun pickingAPlaceReloadsTheNearbyListAroundIt() {
        signIn()
        locate()
        val main = startMain()
        waitFor("the nearby list") { RestaurantsFragment.restaurants != null }
        val search = main.openSearch()
        search.type("Eurovea") { rows -> rows.any { it is SearchData.Item && it.item.searchType() == SearchType.PLACE } }
        search.pick("Eurovea")
        val nearby = main.topOfTab() as RestaurantsFragment
        waitFor("the list around Eurovea") { RestaurantsFragment.restaurants?.firstOrNull()?.id == 2 }
        assertEquals("Eurovea", nearby.requireView().findViewById<TextView>(R.id.currentLocationLabel).text.toString())
    }
}
