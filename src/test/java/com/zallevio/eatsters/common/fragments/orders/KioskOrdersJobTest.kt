/*
 * Tests the tracking deep link for kiosk orders. A link with a kiosk_order_id opens a
 * KioskOrdersListFragment that lists that kiosk order's orders with their restaurant and price. An
 * unknown id shows a not-found toast. A link with no id the app handles shows an unsupported-link
 * toast instead.
 */
package com.zallevio.eatsters.common.fragments.orders

import android.content.Intent
import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import com.zallevio.eatsters.OrderJobTest
import com.zallevio.eatsters.allFragments
import com.zallevio.eatsters.rowText
import com.zallevio.eatsters.activities.tabs.MainTabsActivity
import com.zallevio.eatsters.common.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class KioskOrdersJobTest : OrderJobTest() {

    /**
     * Each call starts a new main tabs activity with a VIEW intent for the given URL.
     */
    private fun link(url: String) = start(MainTabsActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    @Test
    fun kioskOrderLinkListsThatKioskOrdersOrders() {
        pastWelcome()
        val main = link("https://eatster.app/track?kiosk_order_id=501")
        waitFor("the kiosk orders") {
            // singleOrNull returns null while the fragment is missing, so the wait keeps polling
            // until exactly one fragment with a view lists two rows.
            main.allFragments().filterIsInstance<KioskOrdersListFragment>().singleOrNull()?.view
                ?.findViewById<RecyclerView>(R.id.list)?.adapter?.itemCount == 2
        }
        val list = main.allFragments().filterIsInstance<KioskOrdersListFragment>().single().requireView().findViewById<RecyclerView>(R.id.list)
        assertEquals(listOf("Pizzeria Napoli", "Burger Dock"), (0..1).map { list.rowText(it, R.id.tvRestaurantName).text.toString() })
        // The price is formatted through the meal_price string with the amount and the euro sign.
        assertEquals(main.getString(R.string.meal_price, 10.4, "€"), list.rowText(0, R.id.tvPrice).text.toString())
    }

    @Test
    fun unknownKioskOrderAndLinkWithoutIdsAreToldApart() {
        pastWelcome()
        val main = link("https://eatster.app/track?kiosk_order_id=999")
        waitFor("the not-found toast") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.not_found) }

        val other = link("https://eatster.app/track?foo=1")
        // Draining the main looper lets the second link's toast appear before the check.
        idle()
        assertEquals(other.getString(R.string.unsupported_link), ShadowToast.getTextOfLatestToast())
    }
}
