/*
 * Tests the review offer that follows a paid order. Opening an order's summary after payment
 * stores the order as a JSON string in preferences. Starting the main tabs then shows an
 * OrderReviewDialog for that order, but only if it is old enough on the server clock. In the
 * dialog, stars, reason rows and the comment decide whether Send is enabled. Sending writes the
 * score, comment and reason ids to the server order and clears the stored entry. The second test
 * also checks that a canceled order is dropped and that a too recent one is kept but not offered.
 */
package com.zallevio.eatsters.common.dialogs

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.zallevio.eatsters.OrderJobTest
import com.zallevio.eatsters.laidOut
import com.zallevio.eatsters.rowText
import com.zallevio.eatsters.activities.tabs.MainTabsActivity
import com.zallevio.eatsters.common.DependencyProvider
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.activities.order_summary.OrderSummaryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class OrderReviewJobTest : OrderJobTest() {

    /**
     * The getter reads the stored review candidate anew on each access, so every check sees the
     * value as it is at that moment.
     */
    private val saved get() = DependencyProvider.pUtils().getString("orderForReviewInfoKey")

    /** The order's summary opened as after payment, which saves it for review. */
    private fun paidSummary(id: Int) {
        val summary = start(OrderSummaryActivity::class.java,
            Intent(app, OrderSummaryActivity::class.java).also { OrderSummaryActivity.updateIntent(it, id, false) })
        // Once the content is visible, the order has loaded and the summary has had its chance to
        // store it. The check below then looks for the id as a JSON field.
        waitFor("the summary") { summary.findViewById<View>(R.id.llContent).visibility == View.VISIBLE }
        assertTrue(saved.contains("\"orderId\":$id"))
    }

    private fun reviewDialog(): OrderReviewDialog {
        start(MainTabsActivity::class.java)
        // The latest dialog could be some other kind, so the wait holds out for one that is an
        // OrderReviewDialog and is showing.
        waitFor("the review dialog") { (ShadowDialog.getLatestDialog() as? OrderReviewDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as OrderReviewDialog
    }

    @Test
    fun onResumeAnOldEnoughOrderIsOfferedAndStarsReasonsCommentAreSentAsItsScore() {
        newUser()
        // The order is placed with the server's time moved back four hours (4 × 3600 seconds),
        // which makes it old enough to be offered. The shift lasts only for the block.
        val id = serverTimeShifted(-4 * 3600) { placeOrder(1, 103, 8.5) }
        paidSummary(id)

        val dialog = reviewDialog()
        dialog.findViewById<View>(R.id.star4)!!.performClick()
        val send = dialog.findViewById<View>(R.id.sendButton)!!
        assertFalse(send.isEnabled) // below 5 stars a reason or a comment is needed
        val reasons = dialog.findViewById<RecyclerView>(R.id.msgsList)!!
        // The row's view holder exists only once the list has been measured and laid out, so
        // laidOut comes first. Clicking adapter position 1 selects one reason.
        reasons.laidOut().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(reasons.rowText(1, R.id.msgBtn).isSelected)
        // fewer stars start the reasons over, and they are drawn so
        dialog.findViewById<View>(R.id.star3)!!.performClick()
        assertFalse(reasons.rowText(1, R.id.msgBtn).isSelected)
        assertFalse(send.isEnabled)
        // After the reset, one reason and a comment together are enough to enable Send.
        reasons.laidOut().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        dialog.findViewById<EditText>(R.id.commentTextField)!!.setText("Cold pizza")
        assertTrue(send.isEnabled)
        send.performClick()

        waitFor("the review to be sent") { !dialog.isShowing }
        val scored = serverOrder(id)
        // The stored score is 3, the stars picked last, not the 4 picked first.
        assertEquals(3, scored.get("score").asInt)
        assertEquals("Cold pizza", scored.get("comment").asString)
        assertEquals("[1]", scored.get("message_ids").toString())
        // Sending clears the stored entry, so the order is not offered again.
        assertEquals("", saved)
    }

    @Test
    fun fiveStarsNeedNoReasonAndCanceledOrTooRecentOrdersAreNotOffered() {
        newUser()
        val id = serverTimeShifted(-4 * 3600) { placeOrder(1, 105, 3.9) }
        paidSummary(id)
        val dialog = reviewDialog()
        dialog.findViewById<View>(R.id.star5)!!.performClick()
        // With five stars the reason templates are hidden, and Send goes through without a reason
        // or a comment.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.msgTemplatesContainer)!!.visibility)
        dialog.findViewById<View>(R.id.sendButton)!!.performClick()
        waitFor("the review to be sent") { !dialog.isShowing }
        assertEquals(5, serverOrder(id).get("score").asInt)

        val manager = DependencyProvider.orderReviewManager()
        // This order is canceled before its summary opens, so the summary sees it already
        // canceled.
        val canceled = serverTimeShifted(-4 * 3600) { placeOrder(1, 105, 3.9).also { api.paymentCancelled(it).blockingFirst() } }
        paidSummary(canceled)
        assertNull(manager.getOrderInfoForReview())
        assertEquals("", saved) // a canceled order is dropped

        // A shift of zero places the order at the current server time, so it is too recent to
        // offer. The summary opens inside the same block.
        val recent = serverTimeShifted(0) { placeOrder(1, 105, 3.9).also { paidSummary(it) } }
        assertNull(manager.getOrderInfoForReview())
        assertTrue(saved.contains("\"orderId\":$recent")) // kept until it is old enough
    }
}
