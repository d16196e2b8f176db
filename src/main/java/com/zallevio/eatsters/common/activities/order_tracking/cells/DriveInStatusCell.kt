/*
 * Shows one row of the order tracking list, where a drive-in customer reports arrival and then
 * follows the handover of the order. configure passes the item's order to configureView.
 * configureView picks one visual state from arrivedAt, status, isActive and the ready time. It
 * then sets the numbered badge, the arrival button, the spinner, the info label and the check
 * mark. Tapping the button swaps it for the spinner and hands the order id to actionHandler, so
 * the owner sets actionHandler for taps to reach it.
 */
package com.zallevio.eatsters.common.activities.order_tracking.cells

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.activities.order_tracking.DriveInStatus
import com.zallevio.eatsters.common.adapter.PlainTableCell
import com.zallevio.eatsters.common.model.order_history.OrderHistory
import com.zallevio.eatsters.common.util.Consts
import com.zallevio.eatsters.common.util.hide
import com.zallevio.eatsters.common.util.show
import java.util.Date

class DriveInStatusCell(view: View) : PlainTableCell<DriveInStatus>(view) {

    /**
     * Called with the order id when the arrival button is tapped; while null, a tap only swaps the
     * button for the spinner.
     */
    var actionHandler: ((Int) -> Unit)? = null

    override fun configure(item: DriveInStatus) {
        configureView(item.order)
    }

    /**
     * Sets the number in the badge circle; configure only changes its colours, so the two calls
     * can run in either order.
     */
    fun configurePosition(position: Int) {
        itemView.findViewById<TextView>(R.id.tvCircle3).text = position.toString()
    }

    /**
     * Shows a disabled button with the on-place info; callers decide whether the info block stays
     * visible.
     */
    private fun configureDriveInDisableState() {
        itemView.findViewById<Button>(R.id.bArrived).isEnabled = false
        itemView.findViewById<RelativeLayout>(R.id.rlService).show()
        itemView.findViewById<TextView>(R.id.infoLabel)
            .setText(R.string.drive_in_on_place_info)
        itemView.findViewById<ImageView>(R.id.ivCheck3).hide()
    }

    /**
     * Replaces the button with the spinner and the processing message while the arrival is being
     * handled.
     */
    private fun configureDriveInLoadingState() {
        itemView.findViewById<Button>(R.id.bArrived).hide()
        itemView.findViewById<RelativeLayout>(R.id.rlService).show()
        itemView.findViewById<ProgressBar>(R.id.pbLoading3).show()
        itemView.findViewById<TextView>(R.id.infoLabel)
            .setText(R.string.drive_in_processing_info)
        itemView.findViewById<ImageView>(R.id.ivCheck3).hide()
    }

    private fun configureView(order: OrderHistory) {
        val context = itemView.context
        val arrivedAt = order.arrivedAt
        if (arrivedAt == null) {
            itemView.findViewById<TextView>(R.id.tvCircle3).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.colorLightText
                )
            )
            itemView.findViewById<TextView>(R.id.tvCircle3)
                .setBackgroundResource(R.drawable.badge_oval_tracking_white)
            // The listener is replaced on each configure, so a tap reports the id of the order
            // bound last.
            itemView.findViewById<Button>(R.id.bArrived).setOnClickListener {
                itemView.findViewById<Button>(R.id.bArrived).visibility =
                    View.INVISIBLE
                itemView.findViewById<ProgressBar>(R.id.pbLoading3).visibility =
                    View.VISIBLE
                actionHandler?.invoke(order.id)
            }
            // With no status, or before the restaurant answers, the info block is hidden as well,
            // leaving only the grey badge and the greyed button.
            if (order.status == null || order.status == "waitingForRestaurantAnswer") {
                configureDriveInDisableState()
                itemView.findViewById<RelativeLayout>(R.id.rlService).hide()
            } else {
                // Arrival can be reported from five minutes before the order is ready
                if (order.getReadyAt() != 0L && Date(order.getReadyAt() - Consts.FIVE_MINUTES_IN_MILLIS).before(
                        Date(
                            System.currentTimeMillis()
                        )
                    )
                ) {
                    // Example: if readyAt is 12:30 and the constant is 300000 ms, the threshold is
                    // 12:25, so at 12:26 the button is enabled; a readyAt of 0 skips this and
                    // keeps it disabled.
                    itemView.findViewById<Button>(R.id.bArrived).isEnabled = true
                    itemView.findViewById<TextView>(R.id.tvCircle3).setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.colorAccent
                        )
                    )
                    itemView.findViewById<TextView>(R.id.tvCircle3)
                        .setBackgroundResource(R.drawable.badge_oval_tracking_white)
                    itemView.findViewById<RelativeLayout>(R.id.rlService).hide()
                } else {
                    configureDriveInDisableState()
                }
            }
            // Runs after every not-arrived branch, bringing the button back and removing a spinner
            // left from an earlier tap; the button keeps the enabled flag set above.
            itemView.findViewById<Button>(R.id.bArrived).show()
            itemView.findViewById<ProgressBar>(R.id.pbLoading3).hide()
        } else {
            itemView.findViewById<TextView>(R.id.tvCircle3)
                .setTextColor(ContextCompat.getColor(context, R.color.white))
            itemView.findViewById<TextView>(R.id.tvCircle3)
                .setBackgroundResource(R.drawable.badge_oval_tracking_green)
            // After arrival, an active order that is not delivering yet shows the spinner; any
            // other order shows the handover message and the check mark.
            if (order.isActive() && order.status != "delivering") {
                configureDriveInLoadingState()
            } else {
                itemView.findViewById<ProgressBar>(R.id.pbLoading3).hide()
                itemView.findViewById<Button>(R.id.bArrived).hide()
                itemView.findViewById<RelativeLayout>(R.id.rlService).show()
                itemView.findViewById<TextView>(R.id.infoLabel)
                    .setText(R.string.order_tracking_staff_carrying_your_order)
                itemView.findViewById<ImageView>(R.id.ivCheck3).show()
            }
        }
    }
}
