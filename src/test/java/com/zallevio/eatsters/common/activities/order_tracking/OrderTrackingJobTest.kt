package com.zallevio.eatsters.common.activities.order_tracking

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zallevio.eatsters.OrderJobTest
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.activities.order_summary.OrderSummaryActivity
import com.zallevio.eatsters.common.events.NotificationArrivedEvent
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class OrderTrackingJobTest : OrderJobTest() {

    /** The status row at [position], laid out as the screen shows it. */
    private fun OrderTrackingActivity.row(position: Int): View {
        val list = findViewById<RecyclerView>(R.id.orderStatusList)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The screen opened on order [id], once its first fetches (its view model's and its resume's) have landed. */
    private fun tracking(id: Int) = start(OrderTrackingActivity::class.java,
        Intent(app, OrderTrackingActivity::class.java).putExtra(OrderTrackingActivity.ORDER_ID_KEY, id)).also { settle() }

    @Test
    fun trackOrderFromTheSummaryFollowsTheServerEvery15Seconds() {
        newUser()
        val id = placeOrder(2, 205, 2.2)
        val summary = start(OrderSummaryActivity::class.java,
            Intent(app, OrderSummaryActivity::class.java).also { OrderSummaryActivity.updateIntent(it, id, true) })
        // the button stands in the content, hidden until the order is loaded
        waitFor("the summary") { summary.findViewById<View>(R.id.bTrackOrder).isShown }
        summary.findViewById<View>(R.id.bTrackOrder).performClick()
        val tracking = next(summary, OrderTrackingActivity::class.java)

        waitFor("the paid step") { tracking.findViewById<RecyclerView>(R.id.orderStatusList).adapter?.itemCount == 2 }
        assertEquals(tracking.getString(R.string.order_tracking_paid), tracking.row(0).text(R.id.firstStepInfoLabel))
        settle() // the screen's first two fetches both land before the server moves on

        appServer.advanceClock(61) // the restaurant accepts it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        waitFor("the confirmed step") { tracking.row(0).text(R.id.firstStepInfoLabel) == tracking.getString(R.string.order_confirmed_msg) }
        assertEquals(View.VISIBLE, tracking.row(0).findViewById<View>(R.id.ivCheck1).visibility)
    }

    @Test
    fun driveInArrivalPostsDriveInAndShowsTheWaitingStateThenTheDelivery() = serverTimeShifted(-120) {
        // Placed 2 min back on this machine's clock and accepted, so arrival is open (from 5 min before ready_at).
        newUser()
        val id = placeOrder(1, 104, 2.5, pickUp = 4)
        appServer.advanceClock(61)
        val tracking = tracking(id)
        waitFor("the drive-in step") { tracking.findViewById<RecyclerView>(R.id.orderStatusList).adapter?.itemCount == 3 }
        val arrived = tracking.row(2).findViewById<View>(R.id.bArrived)
        assertTrue(arrived.isEnabled)

        arrived.performClick()
        waitFor("the waiting state") { tracking.row(2).text(R.id.infoLabel) == "The staff knows you have arrived" }
        assertTrue(serverOrder(id).has("arrived_at"))
        assertEquals("waitingInCar", order(id).status)

        appServer.advanceClock(180) // staff bring the order
        EventBus.getDefault().post(NotificationArrivedEvent())
        waitFor("the delivery state") { tracking.row(2).text(R.id.infoLabel) == tracking.getString(R.string.order_tracking_staff_carrying_your_order) }
    }

    @Test
    fun refusedArrivalShowsTheErrorAndKeepsTheButton() = serverTimeShifted(-120) {
        newUser()
        val id = placeOrder(1, 104, 2.5, pickUp = 4)
        appServer.advanceClock(61)
        val tracking = tracking(id)
        waitFor("the drive-in step") { tracking.findViewById<RecyclerView>(R.id.orderStatusList).adapter?.itemCount == 3 }
        api.paymentCancelled(id).blockingFirst() // the order is canceled before the tap reaches the server

        tracking.row(2).findViewById<View>(R.id.bArrived).performClick()
        waitFor("the error toast") { ShadowToast.getTextOfLatestToast() == tracking.getString(R.string.err_unknown_error) + "422)" }
        assertEquals(View.VISIBLE, tracking.row(2).findViewById<View>(R.id.bArrived).visibility)
        assertTrue(!serverOrder(id).has("arrived_at"))
    }
}
