/*
 * Runs the restaurant screen under Robolectric, opened from MainTabsActivity with a restaurant id
 * or an app link, and checks the menu, the cart button, the pickup dialog, train seats, happy
 * hours, the self-service notice, identification discounts, an offline refresh and a loyalty
 * claim. openDetails clears the shared order, starts the activity and waits until the details
 * fragment's list holds menu rows. It returns that fragment and stores the activity in tabs.
 * addMeal and pickupDialog work on both, so openDetails has to run first in each test. The
 * assertions read OrderStateManager.shared, which every tap in the test writes to.
 */
package com.zallevio.eatsters.common.fragments.restaurant_details

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zallevio.eatsters.AppTest
import com.zallevio.eatsters.offline
import com.zallevio.eatsters.server.lead
import com.zallevio.eatsters.server.setLead
import com.zallevio.eatsters.userField
import com.zallevio.eatsters.activities.tabs.MainTabsActivity
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.restaurant_details.RestaurantDetailsAdapter
import com.zallevio.eatsters.common.dialogs.AddMealDialog
import com.zallevio.eatsters.common.dialogs.PickupOptionAndTimeDialog
import com.zallevio.eatsters.common.dialogs.SelfServiceInfoDialog
import com.zallevio.eatsters.common.dialogs.order_on_train.OrderOnTrainDialog
import com.google.android.material.textfield.TextInputLayout
import com.zallevio.eatsters.common.activities.meal_customization.MealCustomizationActivity
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import com.zallevio.eatsters.common.managers.order_state_manager.PickupOption
import com.zallevio.eatsters.common.managers.order_state_manager.PickupOptionType
import com.zallevio.eatsters.common.managers.order_state_manager.ReservationType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The restaurant screen as a push or deep link opens it: MainTabsActivity with the RESTAURANT_ID extra. */
class RestaurantDetailsJobTest : AppTest() {
    /**
     * Each openDetails call overwrites this with the activity it started, so a test that opens the
     * screen twice holds only the second one. pickupDialog, the discount loop and the cart checks
     * look up fragments through it.
     */
    internal lateinit var tabs: MainTabsActivity

    /**
     * Searches depth-first and returns the first fragment of the type, checking each fragment
     * before its children, or null when there is none. Only added fragments are searched for
     * children, because an unattached fragment cannot hand out its child manager.
     */
    private fun <T : Fragment> find(fm: FragmentManager, type: Class<T>): T? {
        for (f in fm.fragments) {
            if (type.isInstance(f)) return type.cast(f)
            // A match deeper down returns from find at once; a null result lets the loop go on to
            // the next sibling.
            if (f.isAdded) find(f.childFragmentManager, type)?.let { return it }
        }
        return null
    }

    /**
     * Wraps the id in the same extra that a push or deep link carries, so both entry points go
     * through the same path.
     */
    internal fun openDetails(restaurantId: Int) =
        openDetails(Intent(app, MainTabsActivity::class.java).putExtra("RESTAURANT_ID", restaurantId))

    internal fun openDetails(intent: Intent): RestaurantDetailsFragment {
        // Clears the cart left by an earlier test or an earlier call, so the first test can expect
        // exactly one meal in the order after one add.
        OrderStateManager.shared.order = null
        tabs = start(MainTabsActivity::class.java, intent)
        var details: RestaurantDetailsFragment? = null
        // find runs again on every check because the details fragment can be attached after start
        // returns. The as? cast turns the skeleton's adapter, which is of another type, into a
        // count of 0.
        waitFor("the menu") {
            details = find(tabs.supportFragmentManager, RestaurantDetailsFragment::class.java)
            // the skeleton's adapter stands in the list until the menu is loaded
            ((details?.view?.findViewById<RecyclerView>(R.id.list)?.adapter as? RestaurantDetailsAdapter)?.itemCount ?: 0) > 0
        }
        // This cannot be null here, since the wait only ends when details has a list with at least
        // one row.
        return details!!
    }

    /** Taps the meal's row and adds it in the quick-add dialog. */
    internal fun addMeal(details: RestaurantDetailsFragment, mealId: Int) {
        // The meal has to be in filteredItems; otherwise position is -1 and the holder lookup
        // below fails on the !!.
        val list = details.requireView().findViewById<RecyclerView>(R.id.list)
        val position = (list.adapter as RestaurantDetailsAdapter).filteredItems.indexOfFirst { it.meal.id == mealId }
        // A row outside the laid-out range has no view holder, so it is scrolled to and the looper
        // is run before the click.
        list.scrollToPosition(position)
        idle()
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Dialogs from earlier adds stay in getShownDialogs, so the newest AddMealDialog is the
        // one this tap opened.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AddMealDialog>().last()
        dialog.findViewById<View>(R.id.addButton).performClick()
        idle()
    }

    /**
     * The cart button shows the pickup sheet as a fragment under the tag "test", and it is looked
     * up by that tag.
     */
    internal fun pickupDialog(details: RestaurantDetailsFragment): PickupOptionAndTimeDialog {
        details.requireView().findViewById<View>(R.id.rlPay).performClick()
        idle()
        return tabs.supportFragmentManager.findFragmentByTag("test") as PickupOptionAndTimeDialog
    }

    @Test
    fun theMenuShowsAndAMealTappedGoesToTheCartWhoseButtonAsksPickupAndTime() {
        signIn()
        val details = openDetails(1)
        val view = details.requireView()
        assertEquals("Pizzeria Napoli", view.findViewById<TextView>(R.id.titleLabel).text.toString())
        // With an empty cart the pay bar is hidden; adding meal 103 below makes it visible.
        assertEquals(View.GONE, view.findViewById<View>(R.id.rlPay).visibility)

        addMeal(details, 103)
        val order = OrderStateManager.shared.order!!
        assertEquals(1, order.restaurant.id)
        assertEquals(listOf(103), order.meals.map { it.id })
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.rlPay).visibility)

        val dialog = pickupDialog(details)
        val methods = dialog.requireView().findViewById<NumberPicker>(R.id.npPickupMethod)
        // The method picker offers three pickup methods for restaurant 1.
        assertEquals(3, methods.displayedValues.size)
        // a tap outside the sheet closes it, and its fragment goes too
        dialog.dialog!!.findViewById<View>(R.id.touch_outside)!!.performClick()
        idle()
        // Both the dialog and its fragment must be gone, not just hidden.
        assertTrue(tabs.supportFragmentManager.fragments.none { it is PickupOptionAndTimeDialog })
    }

    @Test
    fun pickupMethodAndTimeAreKeptOnTheOrderAndTheCartOpens() {
        signIn()
        val details = openDetails(1)
        addMeal(details, 101)
        val dialog = pickupDialog(details)
        val view = dialog.requireView()
        val methods = view.findViewById<NumberPicker>(R.id.npPickupMethod)
        // The index is taken from the dialog's own option list, so the test does not depend on
        // where drive-in sits in it.
        methods.value = dialog.getPickupsOptions().indexOf(PickupOptionType.DRIVE_IN)
        val times = view.findViewById<NumberPicker>(R.id.npPickupTime)
        // Picks the third slot; if the first slot is at t, this one is t plus 30 minutes.
        times.value = 2
        // Slots every 15 minutes from the first one, until the restaurant closes.
        assertTrue(dialog.times.zipWithNext { a, b -> b - a }.all { it == 15 * 60_000L })
        // Even the last slot lies before the closing time that OrderStateManager reports.
        assertTrue(dialog.times.last() < OrderStateManager.shared.restaurantClosingAt())
        view.findViewById<View>(R.id.bConfirmDialog).performClick()
        idle()

        val osm = OrderStateManager.shared
        assertEquals(ReservationType.DRIVE_IN.value, osm.pickUpOption())
        // The requested time is exactly the picked slot, dialog.times[2], matching picker value 2.
        assertEquals(dialog.times[2], osm.requestedTime!!.timeInMillis)
        assertTrue(osm.pickupOption() is PickupOption.DriveIn)
        // Confirming goes on to the cart, which is MealCustomizationActivity, started from tabs.
        next(tabs, MealCustomizationActivity::class.java)
    }

    @Test
    fun aSeatOnATrainIsShownAsTrainNotDriveIn() {
        signIn()
        val details = openDetails(1)
        addMeal(details, 101)
        val osm = OrderStateManager.shared
        // As the order overview's train dialog stores a seat: place, then wagon (server code 6).
        osm.setPlaceNumber(12)
        osm.setVagonNumber(3)
        val option = osm.pickupOption() as PickupOption.Train
        assertEquals(3, option.vagonNumber)
        assertEquals(12, option.placeNumber)
        // Setting the QR code delivery value afterwards must not make the seat read back as
        // drive-in.
        osm.setPickUpOption(PickupOptionType.QRCODE.deliveryOptionValue())
        assertFalse(osm.pickupOption() is PickupOption.DriveIn)
    }

    @Test
    fun happyHourTimersTickOnTheRowsShownForTheChosenCategory() {
        signIn()
        val details = openDetails(3)
        val adapter = details.requireView().findViewById<RecyclerView>(R.id.list).adapter as RestaurantDetailsAdapter
        // The leftover Caesar salad sorts before the happy-hour Greek salad; put it in a category of its own.
        adapter.filteredItems.first { it.meal.id == 301 }.meal.mealCategory.categoryId = 99
        // Reapplies the category filter after the category change above, so the adapter's rows and
        // timers are recomputed.
        details.updateCurrentCategory(3, 3)
        val greek = adapter.filteredItems.indexOfFirst { it.meal.id == 302 }
        // The first value of each pair is a row index, so only the Greek salad's row has a running
        // timer.
        assertEquals(listOf(greek), adapter.getHappyHoursIndexes().map { it.first })
    }

    @Test
    fun aHappyHourThatStartsLaterKeepsTheMealsPriceUntilThen() {
        signIn()
        val lead = server.lead()
        server.setLead(24 * 3600L) // the server's today is tomorrow, when the Greek salad's happy hour starts
        try {
            val details = openDetails(3)
            // The meal keeps its regular price, because its happy hour has not begun on the
            // server's current day.
            assertEquals(6.9, details.restaurant!!.meals.first { it.id == 302 }.computedPrice, 0.001)
        } finally {
            // The original lead is restored even when the assertion fails, so later tests see the
            // server's real day.
            server.setLead(lead)
        }
    }

    @Test
    fun aTableCodeOfASelfServiceRestaurantShowsTheNoticeUntilConfirmed() {
        signIn()
        // a restaurant that isn't self-service shows no notice for its table code
        openDetails(Intent(Intent.ACTION_VIEW, Uri.parse("https://eatster.app/download?id=002009"), app, MainTabsActivity::class.java))
        // Restaurant 2, parsed from the id's leading digits with table 9 from the last three,
        // shows no SelfServiceInfoDialog.
        assertTrue(ShadowDialog.getShownDialogs().none { it is SelfServiceInfoDialog })

        // The last three digits give table 12 and the leading ones restaurant 3, which is
        // self-service.
        openDetails(Intent(Intent.ACTION_VIEW, Uri.parse("https://eatster.app/download?id=003012"), app, MainTabsActivity::class.java))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is SelfServiceInfoDialog)
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.bConfirm).performClick()
        // The notice stays up until its confirm button is tapped.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun eachIdentificationChoiceSetsItsPriceMultiplierAndGoesOnToTheCart() {
        signIn()
        val details = openDetails(3)
        addMeal(details, 303)
        // Each identification button is paired with the price multiplier it should store: 0.5,
        // 0.75 and 1.
        for ((button, multiplier) in listOf(R.id.tvDoctorFullDiscount to 0.5f, R.id.tvDoctorHalfDiscount to 0.75f, R.id.tvCustomer to 1f)) {
            details.requireView().findViewById<View>(R.id.rlPay).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<View>(button).performClick()
            idle()
            assertFalse(dialog.isShowing)
            // The chosen multiplier is stored in prefs as discount.
            assertEquals(multiplier, prefs.discount)
            // The meal's price is scaled by the multiplier: at 0.5 the 3.9 meal costs 1.95.
            assertEquals(3.9 * multiplier, details.restaurant!!.meals.first { it.id == 303 }.price, 0.001)
            (tabs.supportFragmentManager.findFragmentByTag("test") as PickupOptionAndTimeDialog).dismiss()
            idle()
        }
    }

    @Test
    fun aTrainRestaurantAsksWagonAndSeatAndTheCartGoesOnWithThem() {
        signIn()
        val details = openDetails(4)
        // Restaurant 4 asks for a wagon and seat as soon as it loads.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<OrderOnTrainDialog>().last()
        dialog.findViewById<View>(R.id.confirm_button).performClick()
        // Confirming with empty fields keeps the dialog open and marks the wagon field with a
        // one-space error.
        assertTrue(dialog.isShowing)
        assertEquals(" ", dialog.findViewById<TextInputLayout>(R.id.vagonNumberLayout).error.toString())
        dialog.findViewById<EditText>(R.id.vagonNumber).setText("3")
        dialog.findViewById<EditText>(R.id.placeNumber).setText("12")
        dialog.findViewById<View>(R.id.confirm_button).performClick()
        assertFalse(dialog.isShowing)

        addMeal(details, 401)
        // For this restaurant the cart button goes on with the seat typed into the dialog rather
        // than asking pickup and time.
        details.requireView().findViewById<View>(R.id.rlPay).performClick()
        idle()
        val option = OrderStateManager.shared.pickupOption() as PickupOption.Train
        // Wagon 3 and seat 12 come back as typed, in that order.
        assertEquals(listOf(3, 12), listOf(option.vagonNumber, option.placeNumber))
        next(tabs, MealCustomizationActivity::class.java)
    }

    @Test
    fun aRefreshWithNoConnectionKeepsTheLoadedRestaurantOpenAndSaysSo() {
        signIn()
        val details = openDetails(1)
        val swipe = details.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // SwipeRefreshLayout has no public getter for its listener, so the private mListener field
        // is read to start a refresh the way a pull would.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
        server.offline {
            (refresh as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            // While the server is offline the refresh ends in the no-connection toast.
            waitFor("the refresh's error") { ShadowToast.showedToast(app.getString(R.string.err_no_connection)) }
        }
        val notLoaded = app.getString(R.string.dialog_restaurant_detail_not_loaded_title)
        // The restaurant is already loaded, so no "not loaded" alert may follow the failed
        // refresh.
        assertTrue(ShadowDialog.getShownDialogs().none { it is AlertDialog && shadowOf(it).title == notLoaded })
        assertTrue(details.isAdded)
    }

    @Test
    fun aReadyRewardIsClaimedOnceFromTheLoyaltyPopup() {
        // Signs in a user holding 20 points at restaurant 1 and returns their email for the server
        // lookup below.
        val email = signInWithNapoliPoints(20)
        // The nearby list's view model stays registered under the details screen: the claim goes once all the same.
        val details = openDetails(1)
        details.requireView().findViewById<View>(R.id.tvLoyalty).performClick()
        claimInLoyaltyPopup()
        // The server's claimed field holds a single entry, for restaurant 1, after one tap in the
        // popup.
        assertEquals(mapOf(1 to 10), server.userField(email, "claimed"))
    }
}
