/*
 * Tests the nearby restaurants tab: the list and map after a location fix, following a restaurant,
 * a marker tap scrolling the list, an offer intent reaching the open activity, adding a meal from
 * a card with a discount identification dialog, card recycling and claiming a loyalty reward. The
 * helpers find the top fragment and its RecyclerView. waitFrames advances the main looper by 16 ms
 * before each check, and awaitList settles, waits for a non-empty adapter and returns ids from the
 * static restaurants list. Tests read the static RestaurantsFragment.restaurants and
 * OrderStateManager.shared only after the UI has loaded them.
 */
package com.zallevio.eatsters.fragments.restaurants

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.Marker
import com.zallevio.eatsters.BrowseTest
import com.zallevio.eatsters.R
import com.zallevio.eatsters.activities.tabs.MainTabsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import android.view.View
import android.content.Intent
import com.zallevio.eatsters.common.dialogs.AddMealDialog
import com.zallevio.eatsters.common.adapter.restaurant_details.data.hasSomeDiscount
import org.robolectric.shadows.ShadowDialog
import com.zallevio.eatsters.common.activities.meal_customization.MealCustomizationActivity
import com.zallevio.eatsters.common.dialogs.PickupOptionAndTimeDialog
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import com.zallevio.eatsters.userField
import com.zallevio.eatsters.fragments.restaurants.nearby.RestaurantsAdapter

class NearbyJobTest : BrowseTest() {

    /**
     * The cast throws if any other fragment is on top of the tab.
     */
    private fun MainTabsActivity.nearby() = topOfTab() as RestaurantsFragment
    private fun MainTabsActivity.list() = nearby().requireView().findViewById<RecyclerView>(R.id.recyclerView)

    /** Waits with a frame drawn between checks: the cards are laid out, and load their meals, in frames. */
    private fun waitFrames(what: String, condition: () -> Boolean) =
        waitFor(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); condition() }

    /**
     * Only a settled, non-empty adapter is waited for; the ids come from the static list, whose !!
     * rests on the adapter having items.
     */
    private fun MainTabsActivity.awaitList(): List<Int> {
        settle() // the tab loads its list more than once as it starts; a later load scrolls it back
        waitFrames("the nearby list") { (list().adapter?.itemCount ?: 0) > 0 }
        return RestaurantsFragment.restaurants!!.map { it.id }
    }

    /**
     * Reads the profile with the stored token; the subscriptions array sits under "data" when the
     * response wraps it, otherwise at the top level, and each entry's id is returned.
     */
    private fun subscriptions(): List<Int> {
        val profile = call("GET", "v3/user/profile", "", token)
        return (profile.getAsJsonObject("data") ?: profile).getAsJsonArray("subscriptions").map { it.asJsonObject["id"].asInt }
    }
    /**
     * Set only by the first test, the only one that calls subscriptions(); reading it before
     * assignment throws.
     */
    private lateinit var token: String

    @Test
    fun aLocationFixShowsTheRestaurantsAroundItOnTheMapAndInTheListWithTheirMeals() {
        token = signInNewUser()
        locate()
        val main = startMain()
        val ids = main.awaitList()
        // the near ones with the default pickup types (not the train's Rail Bistro, 4), not Trnava's (6);
        // the always closed Night Grill (5) comes last
        assertEquals(setOf(1, 2, 3, 5), ids.toSet())
        assertEquals(5, ids.last())
        // Markers are tagged with restaurant ids, so matching the list's ids in order proves the
        // map and list agree one to one.
        assertEquals(ids, main.nearby().map!!.markers.map { it.tag })
        waitFrames("the first card's meals") { RestaurantsFragment.restaurants!!.first().meals?.isNotEmpty() == true }
        // Every meal loaded for the first card must belong to the first restaurant.
        assertTrue(RestaurantsFragment.restaurants!!.first().meals!!.all { it.restaurantID == ids.first() })

        // follow the first card's restaurant, then unfollow it
        val follow = main.list().getChildAt(0).findViewById<android.view.View>(R.id.tvFollow)
        follow.performClick()
        // The server is polled until the subscription appears, because the tap's request finishes
        // asynchronously; the second tap must remove it the same way.
        waitFor("the follow") { subscriptions().contains(ids.first()) }
        follow.performClick()
        waitFor("the unfollow") { !subscriptions().contains(ids.first()) }

        // a tap on the second restaurant's marker scrolls the list to its card (the last card's end-of-list
        // snap lands one card short in some runs under Robolectric)
        val mapView = main.nearby().requireView().findViewById<MapView>(R.id.mapView)
        // Each marker is a child view of the MapView tagged with a Marker whose own tag is the
        // restaurant id; single fails if none or several match ids[1].
        val marker = (0 until mapView.childCount).map { mapView.getChildAt(it) }.single { (it.tag as Marker).tag == ids[1] }
        val lm = main.list().layoutManager as LinearLayoutManager
        assertEquals(0, lm.findFirstVisibleItemPosition())
        marker.performClick()
        // Three seconds of looper time lets the scroll finish before the first visible position is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertEquals(1, lm.findFirstVisibleItemPosition())
    }

    @Test
    fun anOfferTappedWhileOpenSelectsItsMealAndTheCartButtonGoesOnThroughPickupSettings() {
        signIn()
        locate()
        // Building instead of starting keeps the controller, so newIntent can deliver a second
        // intent to the running activity.
        val controller = build(MainTabsActivity::class.java)
        val main = controller.get()
        main.awaitList()
        waitFrames("the first card's meals") { RestaurantsFragment.restaurants!!.first().meals != null }
        Thread.sleep(300) // the location fixes' reloads land first: a deal applies to the next list only
        val cart = main.nearby().requireView().findViewById<View>(R.id.rlPay)
        assertEquals(View.GONE, cart.visibility)

        // the offer notification's intent reaches the open tabs (singleTop)
        controller.newIntent(Intent(app, MainTabsActivity::class.java).putExtra("restaurant_id", "2").putExtra("meal_id", "203"))
        // Each check advances the looper 300 ms so the offer's handling can add meal 203 to the
        // order.
        waitFor("the offer's meal in the cart") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            OrderStateManager.shared.order?.meals?.any { it.id == 203 } == true
        }
        // The offer also scrolls the list so restaurant 2's card is first visible.
        assertEquals(2, RestaurantsFragment.restaurants!![(main.list().layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()].id)

        assertEquals(View.VISIBLE, cart.visibility)
        cart.performClick()
        idle()
        // single asserts exactly one pickup dialog opened from the cart button; confirming it must
        // start meal customization.
        val pickup = main.supportFragmentManager.fragments.filterIsInstance<PickupOptionAndTimeDialog>().single()
        pickup.requireView().findViewById<View>(R.id.bConfirmDialog).performClick()
        idle()
        assertEquals(MealCustomizationActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun aMealAddedFromTheCardOfARestaurantThatIdentifiesGuestsAsksForIdentificationBeforePickup() {
        signIn()
        locate()
        val main = startMain()
        // indexOf gives -1 if restaurant 3 is missing, and the wait below would then never find a
        // holder.
        val pos = main.awaitList().indexOf(3)
        main.list().scrollToPosition(pos)
        var cell: View? = null
        // The card's holder exists only after the scroll lays it out, and its nested meals list
        // needs its own first cell as well as the loaded meals.
        waitFrames("Zelená Miska's meals") {
            cell = main.list().findViewHolderForAdapterPosition(pos)?.itemView?.findViewById<RecyclerView>(R.id.rvMeals)
                ?.findViewHolderForAdapterPosition(0)?.itemView
            cell != null && RestaurantsFragment.restaurants!![pos].meals != null
        }
        val meal = RestaurantsFragment.restaurants!![pos].meals!!.first()
        cell!!.findViewById<View>(R.id.ivItemMenu).performClick()
        // The last shown AddMealDialog is the one the menu tap just opened.
        ShadowDialog.getShownDialogs().filterIsInstance<AddMealDialog>().last().findViewById<View>(R.id.addButton).performClick()
        idle()
        assertEquals(listOf(meal.id), OrderStateManager.shared.order!!.meals.map { it.id })

        // A meal without any discount is taken so its price changes only through the
        // identification discount.
        val plain = RestaurantsFragment.restaurants!![pos].meals!!.first { !it.hasSomeDiscount() }
        val price = plain.price
        main.nearby().requireView().findViewById<View>(R.id.rlPay).performClick()
        val identify = ShadowDialog.getShownDialogs().last { it.findViewById<View>(R.id.tvDoctorFullDiscount) != null }
        identify.findViewById<View>(R.id.tvDoctorFullDiscount).performClick()
        idle()
        // The discount of 0.5 halves the plain meal's price: a price of 4.0 becomes 2.0, compared
        // within 0.001.
        assertEquals(0.5f, prefs.discount)
        assertEquals(price * 0.5, plain.price, 0.001)
        // After identification the flow goes on to exactly one pickup dialog.
        assertEquals(1, main.supportFragmentManager.fragments.filterIsInstance<PickupOptionAndTimeDialog>().size)
    }

    @Test
    fun aCardReusedForAnOrdinaryRestaurantLosesTheHospitalMark() {
        signIn()
        locate()
        val main = startMain()
        val ids = main.awaitList()
        val pos = ids.indexOf(3) // Zelená Miska is marked
        main.list().scrollToPosition(pos)
        var holder: RestaurantsAdapter.ViewHolder? = null
        waitFrames("Zelená Miska's card") { holder = main.list().findViewHolderForAdapterPosition(pos) as? RestaurantsAdapter.ViewHolder; holder != null }
        // The marked restaurant's card shows a start drawable on its title.
        assertNotNull(holder!!.title.compoundDrawablesRelative[0])
        // the list recycles the card for Pizzeria Napoli
        val adapter = main.list().adapter as RestaurantsAdapter
        // Recycling and then binding the same holder to restaurant 1's position mimics reuse; the
        // start drawable must be cleared.
        adapter.onViewRecycled(holder!!)
        adapter.onBindViewHolder(holder!!, ids.indexOf(1))
        assertNull(holder!!.title.compoundDrawablesRelative[0])
    }

    @Test
    fun aReadyRewardIsClaimedFromItsCard() {
        val email = signInWithNapoliPoints(10)
        locate()
        val main = startMain()
        val pos = main.awaitList().indexOf(1)
        main.list().scrollToPosition(pos)
        idle()
        main.list().findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(R.id.tvLoyalty).performClick()
        claimInLoyaltyPopup()
        // The server must record one claim of 10 points for restaurant 1 under this user.
        assertEquals(mapOf(1 to 10), server.userField(email, "claimed"))
        // The list reloads: the card no longer offers the reward.
        waitFor("the card's points after the claim") { RestaurantsFragment.restaurants!!.first { it.id == 1 }.loyalty == 0 }
    }
}
