/*
 * Renders one step row of an order's progress: a numbered circle badge, a connecting line, a
 * message label and a status text shown with a spinner or a check icon. configure fills every part
 * from the order's status, and configurePosition sets only the badge number, so the two can be
 * called in either order. The badge and line colors are set first, then the status views and
 * message, and a final check hides the status views whenever the separate confirmation step
 * reports itself unfinished.
 */
package com.zallevio.eatsters.common.activities.order_tracking.cells

import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.activities.order_tracking.ConfirmationStatus
import com.zallevio.eatsters.common.activities.order_tracking.NotifyInfoStatus
import com.zallevio.eatsters.common.adapter.PlainTableCell
import com.zallevio.eatsters.common.model.isRestaurantHasSelfService
import com.zallevio.eatsters.common.model.order_history.OrderHistory
import com.zallevio.eatsters.common.util.hide
import com.zallevio.eatsters.common.util.show

class NotifyInfoStatusCell(view: View) : PlainTableCell<NotifyInfoStatus>(view) {
    override fun configure(item: NotifyInfoStatus) {
        configureForFestivalMode(item)
    }

    /**
     * The position is shown as given, so position 1 shows "1" and any offset from an adapter index
     * must be applied by the caller.
     */
    fun configurePosition(position: Int) {
        itemView.findViewById<TextView>(R.id.tvCircle1).text = position.toString()
    }

    private fun configureForFestivalMode(item: NotifyInfoStatus) {
        val context = itemView.context

        // Runs before the branch below so that branch can override tvTime1 visibility; when the
        // step is incomplete this call hides tvTime1 and the branch shows it again with the
        // loading text.
        toggleStepCompletion(item.isStepCompleted())

        val order = item.order

        if (!item.isStepCompleted()) {
            itemView.findViewById<ProgressBar>(R.id.pbLoading1).show()
            itemView.findViewById<ImageView>(R.id.ivCheck1).hide()
            itemView.findViewById<TextView>(R.id.firstStepInfoLabel).text = msg(order, useIsReady = false)
            itemView.findViewById<TextView>(R.id.tvTime1).show()
            itemView.findViewById<TextView>(R.id.tvTime1).text = context.getString(R.string.notify_info_status_loading_info)
        } else {
            itemView.findViewById<ProgressBar>(R.id.pbLoading1).hide()
            itemView.findViewById<ImageView>(R.id.ivCheck1).show()
            itemView.findViewById<TextView>(R.id.firstStepInfoLabel).text = msg(order, useIsReady = true)
            // Text color and the 14sp size are set only in this completed branch.
            itemView.findViewById<TextView>(R.id.tvTime1).setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            itemView.findViewById<TextView>(R.id.tvTime1).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            itemView.findViewById<TextView>(R.id.tvTime1).text = context.getString(R.string.notify_info_status_completed_info)

            itemView.findViewById<ImageView>(R.id.ivCheck1).show()
        }

        // Until the first step is completed, the step status stays hidden
        if (!item.isFirstStepCompleted()) {
            // Runs last, so it overrides both branches; with status "done" but an unfinished
            // confirmation step, the badge, line and label still show completion while the time,
            // check and spinner are all hidden.
            itemView.findViewById<TextView>(R.id.tvTime1).hide()
            itemView.findViewById<ImageView>(R.id.ivCheck1).hide()
            itemView.findViewById<ProgressBar>(R.id.pbLoading1).hide()
        }
    }

    /**
     * Wagon number wins over table number, and useIsReady matters only when both are null; for
     * example, a wagon with no self-service yields the booked-table text filled with the table
     * number, the wagon number and the restaurant name.
     */
    private fun msg(order: OrderHistory, useIsReady : Boolean): String{
        val context = itemView.context
        return if (order.wagonNumber != null) {
            if (order.restaurant.isRestaurantHasSelfService(order.wagonNumber)) {
                context.getString(R.string.train_self_servise_on_msg)
            } else {
                context.getString(
                    R.string.order_pickup_status_booked_table_in_vagon,
                    order.tableNumber,
                    order.wagonNumber,
                    order.restaurant.name
                )
            }
        } else if (order.tableNumber != null) {
            // This branch is reached only when wagonNumber is null, so null is the value passed
            // here.
            if (order.restaurant.isRestaurantHasSelfService(order.wagonNumber)) {
                context.getString(R.string.qr_code_self_servise_on_msg)
            } else {
                context.getString(R.string.qr_code_self_servise_off_msg, order.tableNumber)
            }
        } else if(useIsReady){
            context.getString(R.string.notify_info_status_completed)
        }else {
            context.getString(R.string.notify_info_status_waiting)
        }
    }

    /**
     * Completed steps get a white number on the green badge and an accent-colored line, while
     * pending steps get light text on the white badge and a gray line.
     */
    private fun toggleStepCompletion(isStepCompleted: Boolean) {
        if (!isStepCompleted) {
            itemView.findViewById<TextView>(R.id.tvCircle1).setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.colorLightText
                )
            )
            itemView.findViewById<TextView>(R.id.tvCircle1).setBackgroundResource(R.drawable.badge_oval_tracking_white)
            itemView.findViewById<View>(R.id.vLine1).setBackgroundColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.underline_gray
                )
            )
            itemView.findViewById<TextView>(R.id.tvTime1).hide()
        } else {
            itemView.findViewById<TextView>(R.id.tvCircle1).setTextColor(ContextCompat.getColor(itemView.context, R.color.white))
            itemView.findViewById<TextView>(R.id.tvCircle1).setBackgroundResource(R.drawable.badge_oval_tracking_green)
            itemView.findViewById<View>(R.id.vLine1).setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.colorAccent))
            itemView.findViewById<TextView>(R.id.tvTime1).show()
        }
    }
}

/**
 * Delegates to a ConfirmationStatus built from the same order.
 */
fun NotifyInfoStatus.isFirstStepCompleted() = ConfirmationStatus(this.order).isStepCompleted
/**
 * Only these two exact, case-sensitive status strings count as completed, and any other value,
 * null included, leaves the step pending.
 */
fun NotifyInfoStatus.isStepCompleted() =
    this.order.status == "waitingToPickup" || this.order.status == "done"
