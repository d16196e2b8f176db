/*
 * Fills the first tracking step row: a numbered circle, a connecting line, a spinner or check
 * mark, info and payment labels, and a time. configure picks the festival or the normal path from
 * the order's flag, and both paths apply toggleStepCompletion, which sets the circle and line
 * colours from isStepCompleted. configurePosition only writes the step number and is called
 * separately by the adapter after configure. Because rows are recycled, each branch sets both
 * states of the views it touches.
 */
package com.zallevio.eatsters.common.activities.order_tracking.cells

import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.activities.order_tracking.ConfirmationStatus
import com.zallevio.eatsters.common.adapter.PlainTableCell
import com.zallevio.eatsters.common.util.hide
import com.zallevio.eatsters.common.util.show
import kotlinx.android.synthetic.main.item_confirmation_status_cell.view.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ConfirmationStatusCell(view: View) : PlainTableCell<ConfirmationStatus>(view) {

    override fun configure(item: ConfirmationStatus) {
        if (item.order.isFestivalMode) configureForFestivalMode(item)
        else configureView(item)
    }

    fun configurePosition(position: Int) {
        itemView.tvCircle1.text = position.toString()
    }

    /**
     * Normal mode first decides whether a time is known, then whether the restaurant has answered,
     * and last applies the completion colours.
     */
    private fun configureView(item: ConfirmationStatus) = with(itemView) {
        val order = item.order

        // A time counts as unknown only when readyAt is 0, there is no requested time and the
        // order is not waiting for pickup. For example, readyAt 0 with requestedTime null and
        // status "waitingToPickup" still takes the else branch and shows the asap text.
        if (order.getReadyAt() == 0L &&
            order.requestedTime == null &&
            order.status != "waitingToPickup"
        ) {
            tvCircle1.setTextColor(ContextCompat.getColor(context, R.color.colorLightText))
            tvCircle1.setBackgroundResource(R.drawable.badge_oval_tracking_white)
            tvTime1.visibility = View.GONE
        } else {
            tvCircle1.setTextColor(ContextCompat.getColor(context, R.color.white))
            tvCircle1.setBackgroundResource(R.drawable.badge_oval_tracking_green)
            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            tvTime1.visibility = View.VISIBLE
            if (order.isFestivalMode) tvTime1.text =
                context.getString(R.string.deliver_asap)
            else {
                // A non-zero readyAt wins over requestedTime and is read as epoch milliseconds.
                // For example, a readyAt for 14:05 local time shows "14:05".
                val time = if (order.getReadyAt() == 0L) order.requestedTime else Date(order.getReadyAt())
                if (time != null) {
                    tvTime1.text = sdf.format(time)
                } else {
                    tvTime1.text =
                        context.getString(R.string.deliver_asap)
                }
            }
        }

        // This is the same test as isStepCompleted: any non-null status other than waiting for the
        // restaurant's answer counts as confirmed.
        if (order.status != null && order.status != "waitingForRestaurantAnswer") {
            pbLoading1.visibility = View.GONE
            ivCheck1.visibility = View.VISIBLE
            firstStepPaymentLabel.hide()
            firstStepInfoLabel.text =
                context.getString(R.string.order_confirmed_msg)
            tvTime1.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            vLine1.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent))
        } else {
            pbLoading1.visibility = View.VISIBLE
            ivCheck1.visibility = View.GONE
            firstStepPaymentLabel.show()
            firstStepInfoLabel.text =
                context.getString(R.string.order_tracking_paid)
            tvTime1.setTextColor(ContextCompat.getColor(context, R.color.time_gray))
            vLine1.setBackgroundColor(ContextCompat.getColor(context, R.color.underline_gray))
        }

        val step1Completed = item.isStepCompleted

        // This runs last, so the circle colours it sets replace the ones chosen from the time
        // check above.
        toggleStepCompletion(step1Completed)
    }

    /**
     * Festival mode shows no clock time. Once the step is completed, the time field carries the
     * completed text at 14sp; otherwise the time field is hidden. The info label reads the waiting
     * text in both cases.
     */
    private fun configureForFestivalMode(item: ConfirmationStatus) = with(itemView) {
        val context = itemView.context
        val step1Completed = item.isStepCompleted

        toggleStepCompletion(step1Completed)

        if (item.isStepCompleted)
        {
            pbLoading1.visibility = View.GONE
            ivCheck1.visibility = View.VISIBLE

            firstStepPaymentLabel.hide()

            firstStepInfoLabel.text =
                context.getString(R.string.confirmation_status_waiting)
            tvTime1.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorAccent))
            tvTime1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            tvTime1.show()
            tvTime1.text = context.getString(R.string.confirmation_status_order_completed)
        }
        else {
            pbLoading1.visibility = View.VISIBLE
            ivCheck1.visibility = View.GONE

            firstStepPaymentLabel.show()

            firstStepInfoLabel.text =
                context.getString(R.string.confirmation_status_waiting)


            tvTime1.hide()
        }

    }

    /**
     * A completed step gets a green circle with white text and an accent line; otherwise the
     * circle is white with light text and the line is gray.
     */
    private fun toggleStepCompletion(stepIsCompleted: Boolean) = with(itemView) {
        if (!stepIsCompleted)
        {
            tvCircle1.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.colorLightText
                )
            )
            tvCircle1.setBackgroundResource(R.drawable.badge_oval_tracking_white)
            vLine1.setBackgroundColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.underline_gray
                )
            )
        } else {
            tvCircle1.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.white
                )
            )
            tvCircle1.setBackgroundResource(R.drawable.badge_oval_tracking_green)
            vLine1.setBackgroundColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.colorAccent
                )
            )
        }
    }

}

// The confirmation step is done once the restaurant has answered the order; a null status is no
// answer yet
val ConfirmationStatus.isStepCompleted: Boolean
    get() = order.status != null && order.status != "waitingForRestaurantAnswer"
