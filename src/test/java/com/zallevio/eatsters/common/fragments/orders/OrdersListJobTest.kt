/*
 * Tests the orders tab of the main screen. The tab is chosen through the bottom navigation, and
 * OrdersFragment's list is read by clicking rows and catching the summary intent each click
 * starts. The first test places orders at different server times and checks three things: active
 * orders come before past ones, with headers; moving off the tab and back refreshes a changed
 * order; and a row opens its summary. The paging test puts a custom handler in front of the orders
 * endpoint. Using latches, it orders the first-page, newest-order and page-2 requests so that page
 * 2 fails, then checks that scrolling asks again. The last test covers the empty list and its
 * button.
 */
package com.zallevio.eatsters.common.fragments.orders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sun.net.httpserver.HttpExchange
import com.zallevio.eatsters.OrderJobTest
import com.zallevio.eatsters.allFragments
import com.zallevio.eatsters.answer
import com.zallevio.eatsters.answering
import com.zallevio.eatsters.laidOut
import com.zallevio.eatsters.rowText
import com.zallevio.eatsters.activities.tabs.MainTabsActivity
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.activities.order_summary.OrderSummaryActivity
import com.zallevio.eatsters.fragments.TabsFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class OrdersListJobTest : OrderJobTest() {

    private fun ordersTab(): Pair<MainTabsActivity, RecyclerView> {
        val main = start(MainTabsActivity::class.java)
        idle()
        // A tab is selected by setting the item id to its tab constant plus one. The last test
        // asserts the same encoding for the nearby tab.
        main.findViewById<BottomNavigationView>(com.zallevio.eatsters.R.id.bottomNavigation).selectedItemId = TabsFragment.TAB_ORDERS + 1
        idle()
        val orders = main.allFragments().filterIsInstance<OrdersFragment>().single()
        return main to orders.requireView().findViewById(R.id.list)
    }

    @Test
    fun ordersTabListsActiveOrdersFirstThenNewestAndOpensTheSummary() {
        newUser()
        // This order is placed three hours back on the server clock, so it is the oldest and no
        // longer active.
        val done = serverTimeShifted(-3 * 3600) { placeOrder(3, 303, 3.9) }
        val active = placeOrder(2, 205, 2.2)
        val canceled = placeOrder(2, 204, 3.0)
        api.paymentCancelled(canceled).blockingFirst()

        val (main, list) = ordersTab()
        waitFor("the orders") { list.adapter?.itemCount == 3 }
        // The expected order is active first, then past orders newest first: the canceled order,
        // placed after the old one, comes before it.
        assertEquals(listOf(active, canceled, done), (0..2).map { shownOrderId(main, list, it) })
        assertEquals(main.getString(R.string.active_orders), list.rowText(0, R.id.tvHeader).text.toString())
        // Row 1 is the first past order, so it carries the Past header.
        assertEquals(main.getString(R.string.past), list.rowText(1, R.id.tvHeader).text.toString())
        assertEquals(main.getString(R.string.order_waiting_for_restaurant_answer), list.rowText(0, R.id.tvState).text.toString())

        // A changed order refreshes the list when the tab shows again.
        appServer.advanceClock(61)
        main.findViewById<BottomNavigationView>(com.zallevio.eatsters.R.id.bottomNavigation).selectedItemId = TabsFragment.TAB_NEARBY + 1
        main.findViewById<BottomNavigationView>(com.zallevio.eatsters.R.id.bottomNavigation).selectedItemId = TabsFragment.TAB_ORDERS + 1
        waitFor("the accepted order") { list.rowText(0, R.id.tvState).text.toString() != main.getString(R.string.order_waiting_for_restaurant_answer) }

        // The click target is the rlOrder view inside the row, not the row itself. started returns
        // the intent the click launched.
        list.laidOut().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.rlOrder).performClick()
        val intent = started(main, OrderSummaryActivity::class.java)
        assertEquals(active, intent.getIntExtra(OrderSummaryActivity.ORDER_ID_KEY, 0))
        // Starting the summary from the captured intent checks that the row's order id loads the
        // matching restaurant.
        val summary = start(OrderSummaryActivity::class.java, intent) // shows the order the row carries
        waitFor("the summary") { summary.findViewById<View>(R.id.llContent).visibility == View.VISIBLE }
        assertEquals("Burger Dock", summary.findViewById<TextView>(R.id.tvRestaurantName).text.toString())
    }

    /** The order a row shows, by clicking it and reading the summary it would open. */
    private fun shownOrderId(main: MainTabsActivity, list: RecyclerView, position: Int): Int {
        // Each call clicks one row and reads the order id from the intent it starts, falling back
        // to 0 when the extra is missing.
        list.laidOut().findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.rlOrder).performClick()
        return started(main, OrderSummaryActivity::class.java).getIntExtra(OrderSummaryActivity.ORDER_ID_KEY, 0)
    }

    @Test
    fun ordersBeyondTheFirstPageAreLoadedAlsoWhenTheFirstTryFails() {
        newUser()
        // 31 orders is one more than a 30-row page, so the list needs a second page.
        val ids = (1..31).map { placeOrder(2, 205, 2.2) }
        // Opening the tab asks for the first page twice: as the list starts, and again because the
        // check for newer orders finds none loaded yet. The first answer waits for that check, the
        // second until the loading row has asked for page 2, and that request finds no connection
        // once the late answer has had time to land.
        val newestAsked = CountDownLatch(1)
        val firstPagesAsked = AtomicInteger()
        val secondPageAsked = CountDownLatch(1)
        val lateFirstPageSent = CountDownLatch(1)
        // Requests are told apart by their query parameters, split on '&'.
        val ordersServer = { it: HttpExchange ->
            val query = it.requestURI.query.orEmpty().split('&')
            when {
                "page=2" in query -> {
                    // Releasing this latch lets the second first-page answer go. This request then
                    // waits for that answer plus 300 ms and closes the exchange without a
                    // response, so the client sees a connection failure.
                    secondPageAsked.countDown()
                    lateFirstPageSent.await(15, TimeUnit.SECONDS)
                    Thread.sleep(300)
                    it.close()
                }
                "per_page=1" in query -> {
                    newestAsked.countDown()
                    appServer.answer(it)
                }
                "per_page=30" in query && firstPagesAsked.incrementAndGet() == 1 -> {
                    newestAsked.await(15, TimeUnit.SECONDS)
                    appServer.answer(it)
                }
                "per_page=30" in query -> {
                    // The repeated first page is held back until page 2 has been asked, then sent.
                    // The page-2 request's failure is timed from this point.
                    secondPageAsked.await(15, TimeUnit.SECONDS)
                    appServer.answer(it)
                    lateFirstPageSent.countDown()
                }
                else -> appServer.answer(it)
            }
        }
        // The handler applies only inside the block. Afterwards the orders endpoint answers
        // normally, so the retry below can succeed.
        val (main, list) = appServer.answering("/v3/orders", ordersServer) {
            val (main, list) = ordersTab()
            // 31 items, with view type 1 at position 30, means 30 orders plus the loading row.
            waitFor("the first page") { list.adapter?.itemCount == 31 && list.adapter!!.getItemViewType(30) == 1 }
            waitFor("the first page asked again") { firstPagesAsked.get() > 1 }
            list.laidOut()
            // The failed page 2 shows the no-connection toast.
            waitFor("the error") { ShadowToast.showedToast(app.getString(R.string.err_no_connection)) }
            main to list
        }
        // scrolled up and down again, the loading row asks once more
        list.shows(0)
        // Scrolling to the top and back again rebinds the loading row, which asks for page 2 once
        // more.
        list.shows(30)
        // View type 0 at position 30 means the loading row has been replaced by the 31st order.
        waitFor("the second page") { list.laidOut().adapter?.itemCount == 31 && list.adapter!!.getItemViewType(30) == 0 }
        // Comparing sets checks that each placed order appears exactly once across all 31 rows,
        // whatever their order.
        assertEquals(ids.toSet(), (0..30).map { shownOrderId(main, list, it) }.toSet())
    }

    /** The list scrolled to [position] in a window a few rows high. */
    private fun RecyclerView.shows(position: Int) {
        scrollToPosition(position)
        // A fixed 600-pixel height lets only a few rows be bound, so scrolling away unbinds the
        // loading row and scrolling back binds it again.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 600)
        idle()
    }

    @Test
    fun noOrdersShowsTheEmptyViewAndLetsOrderOpensNearby() {
        newUser()
        val (main, list) = ordersTab()
        val orders = main.allFragments().filterIsInstance<OrdersFragment>().single()
        // With no orders the fragment shows its empty view.
        waitFor("the empty list") { orders.requireView().findViewById<View>(R.id.llEmptyView).visibility == View.VISIBLE }
        orders.requireView().findViewById<View>(R.id.bLetsOrder).performClick()
        idle()
        // The button moves the bottom navigation to the nearby tab, which is selected by its
        // constant plus one.
        assertEquals(TabsFragment.TAB_NEARBY + 1, main.findViewById<BottomNavigationView>(com.zallevio.eatsters.R.id.bottomNavigation).selectedItemId)
        assertEquals(0, list.adapter!!.itemCount)
    }
}
