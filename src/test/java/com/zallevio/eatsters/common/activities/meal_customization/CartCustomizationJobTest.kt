/*
 * Exercises MealCustomizationActivity as a cart editor over the order held in
 * OrderStateManager.shared, which fillCart builds from the server's restaurant data before each
 * screen starts. The helpers reach into the resumed MealCustomizationFragment page and force a
 * very tall layout on its list so that its rows are bound. They then pick rows by view holder
 * type, click them and idle the looper before reading the order back. The tests cover side dish
 * limits per category, variant choice, the minimum-order round-up, ordering again from a summary,
 * the note, duplicate and remove actions, and the add-more tab that closes the cart. Every test
 * except the order-again one fills the shared order through fillCart, which clears the previous
 * order first.
 */
package com.zallevio.eatsters.common.activities.meal_customization

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zallevio.eatsters.AppTest
import com.zallevio.eatsters.activities.tabs.MainTabsActivity
import com.zallevio.eatsters.allFragments
import com.zallevio.eatsters.laidOut
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.activities.meal_customization.pager.DirectionPager
import com.zallevio.eatsters.common.activities.order_overview.OrderOverviewActivity
import com.zallevio.eatsters.common.activities.order_overview.fillCart
import com.zallevio.eatsters.common.activities.order_overview.serverPost
import com.zallevio.eatsters.common.activities.order_summary.OrderSummaryActivity
import com.zallevio.eatsters.common.fragments.meal_customization.MealCustomizationFragment
import com.zallevio.eatsters.common.fragments.restaurant_details.RestaurantDetailsFragment
import com.zallevio.eatsters.common.fragments.meal_customization.cells.AddNoteCell
import com.zallevio.eatsters.common.fragments.meal_customization.cells.MealCustomizationActionCell
import com.zallevio.eatsters.common.fragments.meal_customization.cells.MealCustomizationSectionHeader
import com.zallevio.eatsters.common.fragments.meal_customization.cells.MealVariantCell
import com.zallevio.eatsters.common.fragments.meal_customization.cells.RelatedMealsCollectionCell
import com.zallevio.eatsters.common.fragments.meal_customization.cells.SideDishCell
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import com.zallevio.eatsters.server.hideSideDish
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowView
import java.time.Duration

/** The cart as the restaurant screen's cart button opens it: MealCustomizationActivity over the filled order. */
class CartCustomizationJobTest : AppTest() {
    /**
     * A getter rather than a stored value, so each read returns OrderStateManager.shared as it is
     * at that moment.
     */
    private val osm get() = OrderStateManager.shared

    /**
     * Waits until side dish rows are bound. They appear only after the activity has started and
     * loaded the meal, and the tests tap sides right away.
     */
    private fun open(): MealCustomizationActivity {
        val activity = start(MealCustomizationActivity::class.java)
        waitFor("the meal's side dishes") { sideDishes(activity).isNotEmpty() }
        return activity
    }

    /**
     * More than one MealCustomizationFragment can be attached to the activity; the resumed one is
     * the page on screen. first throws if no fragment is resumed.
     */
    private fun page(activity: MealCustomizationActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<MealCustomizationFragment>().first { it.isResumed }

    /**
     * The row type comes from the declared return type, so this is rows<SideDishCell>.
     */
    private fun sideDishes(activity: MealCustomizationActivity): List<SideDishCell> = rows(activity)

    /** The bound rows of the shown page's list of type [T]. */
    private inline fun <reified T> rows(activity: MealCustomizationActivity): List<T> {
        // Returns an empty list while the page has no view yet, which lets waitFor callers keep
        // polling instead of failing.
        val list = page(activity).view?.findViewById<RecyclerView>(R.id.rvVariants) ?: return emptyList()
        // Measuring and laying out at 1080 by 20000 pixels lets the RecyclerView bind far more
        // rows than a screen-sized layout would. That way findViewHolderForAdapterPosition finds
        // holders further down the list, though rows beyond that height would stay unbound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        // mapNotNull drops positions whose holder is unbound or of another type, so the result
        // keeps only rows of type T, in adapter order.
        return (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it) as? T }
    }

    private fun tap(activity: MealCustomizationActivity, sideDish: String) {
        // Matches the title exactly and throws NoSuchElementException if no bound side dish row
        // has it.
        sideDishes(activity).first { it.title.text.toString() == sideDish }.itemView.performClick()
        idle()
    }

    /** The sides of the first cart item as the order sends them: those of its chosen variant. */
    private fun sides() = osm.order!!.meals[0].let { it.selectedVariant ?: it }.checkedDishes.map { it.name }

    private fun continueTapped(activity: MealCustomizationActivity) {
        // Clicking Continue can start another activity or show a message, and the idle lets either
        // happen before the caller checks.
        activity.findViewById<View>(R.id.rlContinue).performClick()
        idle()
    }

    @Test
    fun aRequiredSideIsAskedForThenContinueOpensTheOrderOverview() {
        signIn()
        fillCart(2, 201)
        val activity = open()
        continueTapped(activity)
        // With the required side not yet chosen, Continue starts nothing.
        assertNull(shadowOf(activity).nextStartedActivity)

        tap(activity, "Side salad")
        assertEquals(listOf("Side salad"), sides())
        tap(activity, "Ketchup")
        // A second tap on Ketchup's add-portion button takes it twice. The receipt below shows
        // that as "2x" at 0.60€, twice a 0.30€ unit.
        sideDishes(activity).first { it.title.text.toString() == "Ketchup" }.addPortionButton.performClick()
        continueTapped(activity)
        val overview = next(activity, OrderOverviewActivity::class.java)
        assertEquals(10.0, osm.order!!.getTotalPrice(), 0.001)
        // The receipt's line of a side taken twice: its price times two.
        val receipt = overview.findViewById<RecyclerView>(R.id.receiptList).laidOut()
        // The !! requires every receipt row to be bound once laidOut has run. A missing holder
        // fails here rather than in the search.
        val ketchup = (0 until receipt.adapter!!.itemCount).map { receipt.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<TextView>(R.id.nameLabel)?.text?.toString() == "Ketchup" }
        assertEquals("2x", ketchup.findViewById<TextView>(R.id.amountLabel).text.toString())
        assertEquals("0.60€", ketchup.findViewById<TextView>(R.id.priceLabel).text.toString())
    }

    @Test
    fun aVariantWithItsOwnSidesIsPickedAndOrdered() {
        signIn()
        fillCart(1, 101)
        val activity = open()
        // The variant picker is section 1, the side dish categories follow.
        assertEquals(listOf("1", "2", "3"), rows<MealCustomizationSectionHeader>(activity).map { it.titleLabel.text.toString().substringBefore(".") })
        // A long press shows the variant's details and picks nothing.
        val large = rows<MealVariantCell>(activity).first { it.title.text.toString() == "Margherita 40 cm" }.itemView
        // A down event, then a looper idle longer than the long-press timeout, then an up event.
        // Together they make the row see a held press rather than a tap.
        large.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200L))
        large.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))
        idle()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMealName).text.startsWith("Margherita 40 cm"))
        // The long press must not choose the large variant. A null selectedVariant also passes
        // this check.
        assertTrue(osm.order!!.meals[0].selectedVariant?.id != 102)
        ShadowDialog.getLatestDialog().dismiss()
        // A plain click on the same row is what selects variant 102.
        rows<MealVariantCell>(activity).first { it.title.text.toString() == "Margherita 40 cm" }.itemView.performClick()
        idle()
        tap(activity, "Garlic dip")
        assertEquals(102, osm.order!!.meals[0].selectedVariant!!.id)
        // sides() reads from the selected variant when there is one. This checks that Garlic dip
        // was stored on variant 102 rather than on the base meal.
        assertEquals(listOf("Garlic dip"), sides())
        continueTapped(activity)
        next(activity, OrderOverviewActivity::class.java)
        assertEquals(10.5, osm.order!!.getTotalPrice(), 0.001)
    }

    @Test
    fun sideDishCountsFollowTheirCategory() {
        signIn()
        fillCart(2, 201)
        val activity = open()
        // One side only: a second choice replaces the first.
        tap(activity, "Side salad")
        tap(activity, "Fries")
        assertEquals(listOf("Fries"), sides())
        // Sauces: at most two.
        tap(activity, "Ketchup")
        tap(activity, "Mayonnaise")
        tap(activity, "BBQ sauce")
        // BBQ sauce, a third sauce, is refused. The two sauces taken first stay, and
        // max_items_selected_msg appears among the screen's text.
        assertEquals(listOf("Fries", "Ketchup", "Mayonnaise"), sides())
        assertTrue(ShadowView.innerText(activity.window.decorView).contains(activity.getString(R.string.max_items_selected_msg)))
    }

    @Test
    fun anOrderUnderTheMinimumIsRoundedUpOnRequest() {
        signIn()
        fillCart(2, 205)
        // open() is not used here, since it waits for side dish rows. This waits for the meal to
        // be fully fetched instead.
        val activity = start(MealCustomizationActivity::class.java)
        waitFor("the cola to be fetched") { osm.order!!.meals[0].isFullyFetched }
        continueTapped(activity)
        // Below the minimum amount, Continue starts nothing and shows a snackbar carrying
        // order_min_amount_msg.
        assertNull(shadowOf(activity).nextStartedActivity)
        val snackbar = activity.findViewById<View>(com.google.android.material.R.id.snackbar_action)
        assertTrue(ShadowView.innerText(activity.window.decorView).contains(activity.getString(R.string.order_min_amount_msg)))
        // The snackbar action sets the round-up to 2.8 and moves on to the overview, which next()
        // checks.
        snackbar.performClick()
        assertEquals(2.8, osm.roundUp, 0.001)
        next(activity, OrderOverviewActivity::class.java)
    }

    @Test
    fun orderAgainFromAFinishedOrdersSummaryFillsTheCartFromIt() {
        signIn()
        // Places an order with one side dish over HTTP and cancels it, so its summary offers order
        // again.
        val placed = serverPost("v3/orders", "token-anna",
            """{"order":{"restaurant_id":2,"order_items_attributes":[{"meal_id":201,"amount":1,"order_item_side_dishes_attributes":[{"id":1007,"amount":1}]}]}}""")
        // The order id is the first "id": number found in the JSON answer.
        val id = Regex("\"id\":(\\d+)").find(placed)!!.groupValues[1].toInt()
        serverPost("v3/orders/$id/cancel", "token-anna", "{}")
        val intent = Intent(app, OrderSummaryActivity::class.java)
        // true opens the summary as history.
        OrderSummaryActivity.updateIntent(intent, id, true)
        val summary = start(OrderSummaryActivity::class.java, intent)
        waitFor("order again") { summary.findViewById<View>(R.id.tvOrderAgain).isShown }
        summary.findViewById<View>(R.id.tvOrderAgain).performClick()
        val cart = next(summary, MealCustomizationActivity::class.java)
        // Waits for the cart to hold exactly one meal while its activity is still open.
        waitFor("the cart from the order") { osm.order?.meals?.size == 1 && !cart.isFinishing }
        assertEquals(201, osm.order!!.meals[0].id)
        assertEquals(listOf("Side salad"), sides())
        // No missing-items toast appears on the first pass, since the order's side is still
        // offered.
        assertFalse(ShadowToast.showedToast(app.getString(R.string.order_is_missing_items)))

        // A side of the order that the restaurant no longer offers is left out, and the user is told.
        server.hideSideDish(3, 1007, true)
        // The finally block offers the side again, so the hidden side does not leak into later
        // tests that use the same server.
        try {
            summary.findViewById<View>(R.id.tvOrderAgain).performClick()
            next(summary, MealCustomizationActivity::class.java)
            waitFor("the warning") { ShadowToast.showedToast(app.getString(R.string.order_is_missing_items)) }
            assertEquals(201, osm.order!!.meals[0].id)
            // The side no longer offered is dropped from the rebuilt cart, which leaves the meal
            // with no sides.
            assertEquals(emptyList<String>(), sides())
        } finally {
            server.hideSideDish(3, 1007, false)
        }
    }

    @Test
    fun aNoteARelatedMealDuplicateAndRemoveEditTheCart() {
        signIn()
        fillCart(1, 101)
        val activity = open()
        // open() waits only for side dishes, so the related meals row is waited for on its own.
        waitFor("the related meals") { rows<RelatedMealsCollectionCell>(activity).isNotEmpty() }
        rows<AddNoteCell>(activity).first().noteTetField.setText("no basil")
        // A side chosen after the note redraws the list: the note stays in its field and on the meal.
        tap(activity, "Garlic dip")
        assertEquals("no basil", rows<AddNoteCell>(activity).first().noteTetField.text.toString())
        // The note is on the meal in the shared order as well, not only in the redrawn field.
        assertEquals("no basil", osm.order!!.meals[0].note)

        val related = rows<RelatedMealsCollectionCell>(activity).first().list.laidOut()
        val lemonade = (0 until related.adapter!!.itemCount).map { related.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<TextView>(R.id.tvMealName).text.toString() == "Lemonade" }
        // The menu icon on the related meal's card adds that meal after the current one, taking
        // the ids from [101] to [101, 104].
        lemonade.findViewById<View>(R.id.ivItemMenu).performClick()
        idle()
        assertEquals(listOf(101, 104), osm.order!!.meals.map { it.id })

        // Duplicate adds a separate copy right after the shown meal with the same note, giving
        // [101, 101, 104].
        rows<MealCustomizationActionCell>(activity).first().duplicateBtn.performClick()
        idle()
        val meals = osm.order!!.meals.toList()
        assertEquals(listOf(101, 101, 104), meals.map { it.id })
        assertTrue(meals[0] !== meals[1])
        assertEquals("no basil", meals[1].note)

        // Remove drops the shown meal, which is the original. That leaves the copy and the related
        // meal, in that order.
        rows<MealCustomizationActionCell>(activity).first().removeBtn.performClick()
        idle()
        assertEquals(listOf(meals[1], meals[2]), osm.order!!.meals)
        // Two meals plus the trailing "add more" tab make three items in the tabs list.
        assertEquals(3, activity.findViewById<RecyclerView>(R.id.orderTabsList).adapter!!.itemCount)
    }

    @Test
    fun addMoreGoesBackToTheMainScreenWhichOpensTheCartsRestaurant() {
        signIn()
        val main = start(MainTabsActivity::class.java)
        // Clicks the bar item whose view id is 2, the second tab by the index-plus-one ids that
        // TabsJobTest's tap relies on.
        main.findViewById<BottomNavigationView>(com.zallevio.eatsters.R.id.bottomNavigation).findViewById<View>(2).performClick()
        idle()
        fillCart(2, 205)
        val activity = start(MealCustomizationActivity::class.java)
        waitFor("the cola to be fetched") { osm.order!!.meals[0].isFullyFetched }
        // The tab after the last meal is "add more".
        activity.findViewById<RecyclerView>(R.id.orderTabsList).laidOut().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The pager slides to the "add more" page frame by frame (the frames Robolectric doesn't draw).
        val pager = activity.findViewById<DirectionPager>(R.id.viewPager)
        // Each poll idles the main looper by one 16 ms frame and calls computeScroll so the
        // pager's scroll advances. The wait ends once the cart activity is finishing.
        waitFor("the cart to close") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            pager.computeScroll()
            activity.isFinishing
        }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainTabsActivity::class.java.name, intent.component!!.className)
        // The main screen, already running, has to show restaurant 2, the cart's restaurant, as a
        // details fragment in one of its tabs.
        waitFor("the cart's restaurant in the tabs") { main.allFragments().any { it is RestaurantDetailsFragment && it.restaurantId == 2 } }
        // Going back for more keeps the cart, which still holds just the one meal.
        assertEquals(listOf(205), osm.order!!.meals.map { it.id })
    }
}
