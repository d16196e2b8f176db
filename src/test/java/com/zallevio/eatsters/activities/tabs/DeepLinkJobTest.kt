/*
 * Opens the tabs with view intents that carry links, and with launcher intents that carry extras,
 * and checks which screen each one reaches. The targets are restaurant details with the link's
 * presets, the kiosk order list, a kiosk's restaurant list, or the order summary. Links go to
 * MainTabsActivity directly through startMain or through the splash, which forwards its extras. A
 * link for an activity already shown arrives as a new intent. Links with missing or broken data
 * must end in a toast and open nothing. Restaurants and orders come from the backend replacement,
 * so the checks poll until its answer has arrived.
 */
package com.zallevio.eatsters.activities.tabs

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zallevio.eatsters.BrowseTest
import com.zallevio.eatsters.R
import com.zallevio.eatsters.activities.SplashActivity
import com.zallevio.eatsters.common.activities.order_summary.OrderSummaryActivity
import com.zallevio.eatsters.common.adapter.AllRestaurantsAdapter
import com.zallevio.eatsters.common.events.ActionFindLocationEvent
import com.zallevio.eatsters.common.fragments.all_restaurants.AllRestaurantsFragment
import com.zallevio.eatsters.common.fragments.all_restaurants.AllRestaurantsViewState
import com.zallevio.eatsters.common.fragments.orders.KioskOrdersListFragment
import com.zallevio.eatsters.common.fragments.restaurant_details.RestaurantDetailsFragment
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import com.zallevio.eatsters.appServer
import com.zallevio.eatsters.placeOrder
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class DeepLinkJobTest : BrowseTest() {

    private fun open(link: String) = startMain(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

    /**
     * Details opened by a link sit on the activity's modal navigation. Its restaurant is filled
     * only once the server answers, so the name is awaited before returning.
     */
    private fun MainTabsActivity.details(): RestaurantDetailsFragment {
        val details = topModal() as RestaurantDetailsFragment
        waitFor("the restaurant from the server") { details.restaurant?.name != null }
        return details
    }

    @Test
    fun anOrderLinkOpensTheRestaurantWithItsPresets() {
        signIn()
        // Every preset in the query must reach the details screen: place 12, eat_in, pickup time
        // 1800000000 and coupon BURGER. Restaurant 2 is expected to be Burger Dock on the server.
        val details = open("https://eatster.app/download?action=order&restaurant_id=2&place_number=12" +
                "&pickup_option=eat_in&time_option=1800000000&coupon_code=BURGER&meal_id=201&category_id=2").details()
        assertEquals("Burger Dock", details.restaurant!!.name)
        assertEquals(12, details.placeNumber)
        assertEquals("eat_in", details.pickupOption)
        assertEquals(1800000000L, details.pickupTime)
        assertEquals("BURGER", details.couponCode)
        // meal_id 201 must end up in the shared order state, which is polled because it arrives
        // after the screen.
        waitFor("the linked meal in the cart") { OrderStateManager.shared.selectedMeals().any { it.id == 201 } }
    }

    @Test
    fun kioskTrackSplashAndGuestLinksReachTheirScreens() {
        signIn()
        val kiosk = open("https://eatster.app/track?kiosk_order_id=501")
        // The kiosk_order_id from the track link must reach the kiosk orders list as 501.
        waitFor("the kiosk orders") { (kiosk.topModal() as? KioskOrdersListFragment)?.kioskOrderId == 501 }

        // a launch with RESTAURANT_ID goes through the splash, which forwards it
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("RESTAURANT_ID", 3)
        val splash = start(SplashActivity::class.java, launch)
        // Restaurant 3 on the server is Zelená Miska, and its details open over the tabs that the
        // splash started.
        val main = next(splash, MainTabsActivity::class.java)
        assertEquals("Zelená Miska", main.details().restaurant!!.name)

        // The user is signed out before the order_details link, which needs a user, so it must
        // give the must-be-logged-in toast.
        prefs.setUser(null)
        open("https://eatster.app/download?action=order_details&order_id=7")
        assertEquals(app.getString(R.string.link_has_to_be_logged_in), ShadowToast.getTextOfLatestToast())
        // An unknown pickup_option value makes the whole order link unsupported.
        open("https://eatster.app/download?action=order&restaurant_id=2&pickup_option=by_drone")
        assertEquals(app.getString(R.string.unsupported_link), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aKioskLinkOpensTheKiosksRestaurants() {
        pastWelcome()
        // build keeps the controller, which the test needs to recreate the activity later.
        val controller = build(MainTabsActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://eatster.app/download?action=order&kiosk_id=KIOSK1")))
        // The main looper is advanced 600 ms of virtual time, so work posted with a delay up to
        // that runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        var kiosk: AllRestaurantsFragment? = null
        // The checks are kept as a lambda so they run both before and after recreation.
        val awaitKiosk = {
            waitFor("the kiosk's restaurants") {
                // Searches the activity's fragments and their children up to two levels down.
                kiosk = controller.get().supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments + it.childFragmentManager.fragments.flatMap { c -> c.childFragmentManager.fragments } }
                    .filterIsInstance<AllRestaurantsFragment>().firstOrNull()
                // the skeleton's placeholder rows stand in the list until the restaurants come
                kiosk?.view?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.list)?.adapter is AllRestaurantsAdapter
            }
            assertEquals("KIOSK1", kiosk!!.kioskId)
            assertEquals(3, kiosk!!.view!!.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.list).adapter!!.itemCount)
            assertEquals(app.getString(R.string.kiosk_title), kiosk!!.requireView().findViewById<TextView>(R.id.titleLabel).text.toString())
            assertNotNull(kiosk!!.requireView().findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_close))
        }
        awaitKiosk()
        // turned, the screen keeps the kiosk's list, title and close button
        controller.recreate()
        // After recreation the fragment is a new instance, so kiosk is looked up again.
        awaitKiosk()

        // the device's next fix keeps the kiosk's list
        val state = kiosk!!.allRestaurantsViewModel.restaurants()
        // The current state is kept so that a newly posted one can be told apart by identity.
        val shown = state.value
        // The event's two values are the same point as the default fix in locate, 48.144 and
        // 17.11.
        EventBus.getDefault().post(ActionFindLocationEvent(17.11, 48.144))
        waitFor("the list reloaded") { state.value !== shown && state.value is AllRestaurantsViewState.Success }
        // Still three restaurants: the reload keeps the kiosk's list.
        assertEquals(3, (state.value as AllRestaurantsViewState.Success).restaurants.size)
    }

    /**
     * Drains every activity started from this one and keeps the last order summary's ORDER_ID_KEY
     * extra (0 if absent). Returns null when no summary was started.
     */
    private fun MainTabsActivity.startedSummaryOrder(): Int? = generateSequence { shadowOf(this).nextStartedActivity }
        .lastOrNull { it.component?.className == OrderSummaryActivity::class.java.name }?.getIntExtra(OrderSummaryActivity.ORDER_ID_KEY, 0)

    @Test
    fun anOrderNotificationFromTheTrayAndATrackLinkWhileOpenReachTheOrdersSummary() {
        signIn()
        // The order is placed for the seeded anna token, so its id exists on the server before the
        // push data refers to it.
        val id = appServer.placeOrder("token-anna")
        // the tray hands the order push's data to the launcher, which forwards it
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("order", "{\"id\":$id}")
        val splash = start(SplashActivity::class.java, launch)
        val main = next(splash, MainTabsActivity::class.java)
        assertEquals(id, main.startedSummaryOrder())

        // a link opened while the tabs are shown comes as a new intent (singleTop)
        val controller = build(MainTabsActivity::class.java)
        // newIntent delivers the track link to the running activity, which must start the summary
        // for the same id.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://eatster.app/track?order_id=$id")))
        assertEquals(id, controller.get().startedSummaryOrder())
    }

    @Test
    fun linksWithoutTheirDataAreRefused() {
        signIn()
        val unsupported = app.getString(R.string.unsupported_link)
        // Each link lacks or breaks the data its action needs: an order id that is no number, an
        // unknown host, order_details without order_id, and an id with no action, which gets its
        // own parse-failure toast.
        for ((link, toast) in listOf(
                "https://eatster.app/track?order_id=x" to unsupported,
                "https://invites.example/invite" to unsupported,
                "https://eatster.app/download?action=order_details" to unsupported,
                "https://eatster.app/download?id=12" to app.getString(R.string.code_parse_fail))) {
            // Toasts are reset each round so the assertion sees only this link's toast.
            ShadowToast.reset()
            val main = open(link)
            // The link is the assertion message, so a failure names its case.
            assertEquals(link, toast, ShadowToast.getTextOfLatestToast())
            assertNull(link, main.startedSummaryOrder())
            assertNull(link, main.topModal() as? RestaurantDetailsFragment)
        }
    }
}
