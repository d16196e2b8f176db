/*
 * Tests the search screen opened from the main tabs: results grouped into sections, picking a
 * restaurant, meal or place, offline and one-off server errors, a late suggestions answer, and
 * when suggestions show instead of results. Rows are SearchData values, either a Header carrying a
 * searchType or an Item carrying a found entry. Two tests replace the server's handling of one
 * path inside an answering block and pass other requests on to server.answer. Names are compared
 * sorted, so row order never affects the equality checks.
 */
package com.zallevio.eatsters.fragments.search

import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.zallevio.eatsters.BrowseTest
import com.zallevio.eatsters.R
import com.zallevio.eatsters.answer
import com.zallevio.eatsters.answering
import com.zallevio.eatsters.offline
import com.zallevio.eatsters.common.fragments.restaurant_details.RestaurantDetailsFragment
import com.zallevio.eatsters.common.model.SearchType
import com.zallevio.eatsters.fragments.restaurants.RestaurantsFragment
import com.google.gson.JsonParser
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import com.zallevio.eatsters.common.util.BuildConfigHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class SearchJobTest : BrowseTest() {

    @Test
    fun aTypedQueryListsRestaurantsInTheirSectionAndPickingOneOpensIt() {
        signIn()
        locate()
        val main = startMain()
        val search = main.openSearch()
        val rows = search.type("Burger") { rows -> rows.any { it is SearchData.Item && it.item.name == "Burger Dock" } }
        // The restaurant section starts after its header; rows up to the next non-item row belong
        // to it.
        val header = rows.indexOfFirst { it is SearchData.Header && it.searchType == SearchType.RESTAURANT }
        assertTrue(header >= 0)
        // takeWhile stops at the next header, so only the restaurant section is searched.
        assertTrue(rows.drop(header + 1).takeWhile { it is SearchData.Item }
            .any { (it as SearchData.Item).item.name == "Burger Dock" })

        search.pick("Burger Dock")
        waitFor("the details") { main.topOfTab() is RestaurantDetailsFragment }
        assertEquals(2, (main.topOfTab() as RestaurantDetailsFragment).restaurantId)
    }

    @Test
    fun aQueryWithNoConnectionSaysSo() {
        signIn()
        locate()
        val search = startMain().openSearch()
        server.offline {
            // Setting the text runs the query while offline; the test expects the no-connection
            // toast.
            search.requireView().findViewById<EditText>(R.id.mainSearchText).setText("burger")
            waitFor("the search's error") { ShadowToast.showedToast(app.getString(R.string.err_no_connection)) }
        }
    }

    @Test
    fun aQueryThatFailsOnceIsAskedAgainWithNoError() {
        signIn()
        locate()
        val search = startMain().openSearch()
        var failed = false
        // Only the first request whose raw query contains "burger" fails, with 503 and no body
        // (length -1); every later request gets the normal answer.
        server.answering("/v3/search", {
            if (!failed && it.requestURI.rawQuery.orEmpty().contains("burger")) {
                failed = true
                it.sendResponseHeaders(503, -1)
                it.close()
            } else server.answer(it)
        }) {
            search.type("burger") { rows -> rows.any { it is SearchData.Item && it.item.name == "Burger Dock" } }
        }
        assertTrue(failed)
        // The app must ask again and show no unknown-error toast carrying the -1 code.
        assertFalse(ShadowToast.showedToast(app.getString(R.string.err_unknown_error) + "-1)"))
    }

    @Test
    fun suggestionsAnsweredLateDontReplaceTheResultsOfTheQueryTypedSince() {
        signIn()
        locate()
        val main = startMain()
        // Three latches order the race: asked marks the suggestions request reaching the server,
        // release holds its answer until the typed results are shown, and answered marks the late
        // answer sent.
        val asked = CountDownLatch(1)
        val release = CountDownLatch(1)
        val answered = CountDownLatch(1)
        server.answering("/v3/search/suggestions", {
            asked.countDown()
            release.await(5, TimeUnit.SECONDS)
            runCatching { server.answer(it) } // the app may have dropped the request
            answered.countDown()
        }) {
            val search = main.openSearch() // its empty query asks for suggestions
            assertTrue(asked.await(5, TimeUnit.SECONDS))
            val results = names(search.type("burger") { names(it).contains("Burger Dock") })
            release.countDown()
            assertTrue(answered.await(5, TimeUnit.SECONDS))
            // Ten short sleeps with idles give the late answer time to reach the screen, if it
            // would.
            repeat(10) { Thread.sleep(30); idle() }
            assertEquals(results, names(search.rows()))
        }
    }

    @Test
    fun pickingAPlaceReloadsTheNearbyListAroundIt() {
        signIn()
        locate()
        val main = startMain()
        val search = main.openSearch()
        search.type("Eurovea") { rows -> rows.any { it is SearchData.Item && it.item.searchType() == SearchType.PLACE } }
        search.pick("Eurovea")
        val nearby = main.topOfTab() as RestaurantsFragment
        // Restaurant 2 must come first in the list reloaded around the picked place, and the
        // location label must show the place's name.
        waitFor("the list around Eurovea") { RestaurantsFragment.restaurants?.firstOrNull()?.id == 2 }
        assertEquals("Eurovea", nearby.requireView().findViewById<TextView>(R.id.currentLocationLabel).text.toString())
    }

    /**
     * Sorting makes comparisons ignore row order.
     */
    private fun names(rows: List<SearchData>) = rows.filterIsInstance<SearchData.Item>().map { it.item.name }.sorted()

    @Test
    fun aShortOrBlankQueryShowsSuggestionsUnlessSearchIsPressed() {
        signIn()
        locate()
        val main = startMain()
        val search = main.openSearch()
        // Fetches the suggestions straight from the server over HTTP, sorted by name, to compare
        // with what the screen shows.
        val suggested = JsonParser.parseString(java.net.URL(BuildConfigHelper.URL + "v3/search/suggestions").readText())
            .asJsonArray.map { it.asJsonObject["name"].asString }.sorted()
        assertTrue(suggested.isNotEmpty())
        search.type("Burger") { names(it).isNotEmpty() && names(it).all { n -> n.contains("burger", true) } }
        // A two-character query shows the suggestions again, while the search button forces real
        // results for it.
        search.type("Bu") { names(it) == suggested }

        search.requireView().findViewById<ImageButton>(R.id.searchBtn).performClick()
        waitFor("results for the short query") { names(search.rows()).let { it.isNotEmpty() && it.all { n -> n.contains("bu", true) } } }
        // A query of only spaces also falls back to the suggestions.
        search.type("  ") { names(it) == suggested }
    }

    @Test
    fun pickingAMealOpensItsRestaurantWithTheMealSelected() {
        signIn()
        locate()
        val main = startMain()
        main.openSearch().run {
            type("Cheeseburger") { names(it).contains("Cheeseburger") }
            pick("Cheeseburger")
        }
        waitFor("the details") { main.topOfTab() is RestaurantDetailsFragment }
        assertEquals(2, (main.topOfTab() as RestaurantDetailsFragment).restaurantId)
        // Picking the meal must open restaurant 2 and add meal 203 to the order.
        waitFor("the meal selected") { OrderStateManager.shared.order?.meals?.any { it.id == 203 } == true }
    }
}
