package com.zallevio.eatsters

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.EditText
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.ncapdevi.fragnav.FragNavController
import com.zallevio.eatsters.activities.tabs.MainTabsActivity
import com.zallevio.eatsters.common.fragments.navigation_helper.NavigationHelper
import com.zallevio.eatsters.common.util.BuildConfigHelper
import com.zallevio.eatsters.fragments.TabsFragment
import com.zallevio.eatsters.fragments.restaurants.RestaurantsFragment
import com.zallevio.eatsters.fragments.search.SearchData
import com.zallevio.eatsters.fragments.search.SearchFragment
import com.zallevio.eatsters.fragments.search.SearchModalFragment
import com.zallevio.eatsters.fragments.search.SearchResultAdapter
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Shadows.shadowOf

/** Helpers of the browse-and-find job tests: the main tabs as a user opens them, a location fix. */
abstract class BrowseTest : AppTest() {

    /** A fix in Bratislava's old town, near seed restaurants 1 to 5 (6 is far away in Trnava). */
    protected fun locate(lat: Double = 48.1440, lng: Double = 17.1100, accuracy: Float = 10f) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, lat, lng, accuracy))
    }

    /** The next fix the device reports, after the last known one. */
    protected fun report(lat: Double = 48.1440, lng: Double = 17.1100) {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, lat, lng, 10f))
        idle()
    }

    protected fun fix(provider: String, lat: Double, lng: Double, accuracy: Float) = Location(provider).apply {
        latitude = lat; longitude = lng; this.accuracy = accuracy; time = System.currentTimeMillis()
    }

    /**
     * A direct call to the backend replacement the app talks to, as another device of the user
     * would make it. (AppTest's `server`, reached from inside the sandbox, is a second instance.)
     */
    protected fun call(method: String, path: String, body: String, token: String? = null, json: Boolean = false): JsonObject {
        val c = URL(BuildConfigHelper.URL + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", it) }
        if (method == "POST") {
            c.doOutput = true
            c.setRequestProperty("Content-Type", if (json) "application/json" else "application/x-www-form-urlencoded")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return JsonParser.parseString(stream.reader().readText()).asJsonObject
    }

    /** Signs in a new user of the server; returns the user's token. */
    protected fun signInNewUser(): String {
        val email = "u${System.nanoTime()}@example.com"
        val user = call("POST", "v3/user/register", "email=$email&password=secret123&nickname=n${System.nanoTime() % 100000}")
        val token = (user.getAsJsonObject("data") ?: user)["token"].asString
        signIn(token, email)
        return token
    }

    protected fun startMain(intent: Intent? = null): MainTabsActivity {
        return start(MainTabsActivity::class.java, intent).also { idle() }
    }

    protected fun MainTabsActivity.tabs(): TabsFragment =
        supportFragmentManager.fragments.filterIsInstance<TabsFragment>().first()

    /** The fragment navigation of the tabs (TabsFragment keeps it to itself). */
    protected fun MainTabsActivity.tabNavigation(): FragNavController {
        val field = TabsFragment::class.java.getDeclaredField("tabNavigation").apply { isAccessible = true }
        return (field.get(tabs()) as NavigationHelper<*>).mFragNavController
    }

    protected fun MainTabsActivity.topOfTab(): Fragment? = tabNavigation().currentFrag

    /** The fragment on top of the activity's own (modal) navigation, above the tabs. */
    protected fun MainTabsActivity.topModal(): Fragment? {
        val field = MainTabsActivity::class.java.getDeclaredField("navigation").apply { isAccessible = true }
        return (field.get(this) as NavigationHelper<*>).mFragNavController.currentFrag
    }

    /** The search as the nearby tab's search button opens it, once the tab has its list. */
    protected fun MainTabsActivity.openSearch(): SearchFragment {
        waitFor("the nearby list") { RestaurantsFragment.restaurants != null }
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

    protected fun SearchFragment.rows(): List<SearchData> {
        val adapter = requireView().findViewById<RecyclerView>(R.id.list).adapter as SearchResultAdapter
        return (0 until adapter.itemCount).map { adapter.items[it] }
    }

    protected fun SearchFragment.type(text: String, until: (List<SearchData>) -> Boolean): List<SearchData> {
        requireView().findViewById<EditText>(R.id.mainSearchText).setText(text)
        waitFor("results for $text") { requireView().findViewById<RecyclerView>(R.id.list).adapter != null && until(rows()) }
        return rows()
    }

    protected fun SearchFragment.pick(name: String) {
        val list = requireView().findViewById<RecyclerView>(R.id.list)
        val index = rows().indexOfFirst { it is SearchData.Item && it.item.name == name }
        list.scrollToPosition(index)
        idle()
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        idle()
    }
}
