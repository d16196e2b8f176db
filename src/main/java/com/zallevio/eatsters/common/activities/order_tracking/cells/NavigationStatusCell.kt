/*
 * Fills one step of an order-tracking list from an OrderHistory: a title naming where the order is
 * collected or served, a numbered status badge and connecting line coloured by order progress, and
 * a button that opens map directions. configure binds the colours and texts from the
 * NavigationStatus's order, while configurePosition writes the step number into the same badge, so
 * a caller needs both to fully bind the cell. Drive-in orders and all other orders take separate
 * branches for title, badge colours, button icon and line visibility. Both branches end with the
 * same directions click handler.
 */
package com.zallevio.eatsters.common.activities.order_tracking.cells

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.activities.order_tracking.NavigationStatus
import com.zallevio.eatsters.common.adapter.PlainTableCell
import com.zallevio.eatsters.common.model.hasDriveIn
import com.zallevio.eatsters.common.model.isDriveInOrder
import com.zallevio.eatsters.common.model.isRestaurantHasSelfService
import com.zallevio.eatsters.common.model.order_history.OrderHistory
import com.zallevio.eatsters.common.util.hide

class NavigationStatusCell(view: View)
    : PlainTableCell<NavigationStatus>(view) {

    override fun configure(item: NavigationStatus) {
        configureView(item.order)
    }

    /**
     * Only sets the badge text, and configure never touches that text, so the two calls can run in
     * either order.
     */
    fun configurePosition(position: Int) {
        itemView.findViewById<TextView>(R.id.tvCircle2).text = position.toString()
    }

    private fun configureView(order: OrderHistory) {
        val context = itemView.context

        // These start as the restaurant's coordinates. The drive-in branch may replace them, and
        // the click handler reads whatever values they hold once the branches finish.
        var lat = order.restaurantLatitude
        var lng = order.restaurantLongitude
        itemView.findViewById<TextView>(R.id.tvAddress).text = order.address ?: ""

        if (order.isDriveInOrder()) {
            itemView.findViewById<TextView>(R.id.tvTitle2).text = context.getString(R.string.order_tracking_pick_up_at_title)

            //Circle of position
            if (order.status == null || order.status == "waitingForRestaurantAnswer") {
                // When there is no status yet, or the restaurant has not answered, the badge is
                // white with light text and the line stays gray.
                itemView.findViewById<TextView>(R.id.tvCircle2).setTextColor(ContextCompat.getColor(context, R.color.colorLightText))
                itemView.findViewById<TextView>(R.id.tvCircle2).setBackgroundResource(R.drawable.badge_oval_tracking_white)
                itemView.findViewById<View>(R.id.vLine2).setBackgroundColor(ContextCompat.getColor(context, R.color.underline_gray))
            }
            else {
                // Any other status turns the badge green, and arrivedAt then picks the line
                // colour. For example, status preparing with a null arrivedAt gives a green badge
                // and a gray line, while a set arrivedAt gives an accent line.
                if (order.arrivedAt == null) {
                    itemView.findViewById<TextView>(R.id.tvCircle2).setTextColor(ContextCompat.getColor(context, R.color.white))
                    itemView.findViewById<TextView>(R.id.tvCircle2).setBackgroundResource(R.drawable.badge_oval_tracking_green)
                    itemView.findViewById<View>(R.id.vLine2).setBackgroundColor(ContextCompat.getColor(context, R.color.underline_gray))
                }
                else {
                    itemView.findViewById<TextView>(R.id.tvCircle2).setTextColor(ContextCompat.getColor(context, R.color.white))
                    itemView.findViewById<TextView>(R.id.tvCircle2).setBackgroundResource(R.drawable.badge_oval_tracking_green)
                    itemView.findViewById<View>(R.id.vLine2).setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent))
                }
            }

            //Button configuration
            if (order.restaurant.hasDriveIn()) {
                // Drive-in coordinates replace the restaurant's only when hasDriveIn is true. The
                // !! means both values are expected to be non-null in that case, and a null here
                // would throw.
                lat = order.restaurant.driveLatitude!!
                lng = order.restaurant.driveLongitude!!
            }
            itemView.findViewById<Button>(R.id.bTrackOrder).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_car_green, 0, 0, 0)

            //Line
            itemView.findViewById<View>(R.id.vLine2).visibility = View.VISIBLE
        }
        else {
            val tableNumber = order.tableNumber
            val wagonNumber = order.wagonNumber

            // A wagon number takes precedence over a table number. In both cases the directions
            // button is hidden and only the title text differs.
            if (wagonNumber != null) {
                itemView.findViewById<Button>(R.id.bTrackOrder).hide()

                if (order.restaurant.isRestaurantHasSelfService(wagonNumber)) {
                    itemView.findViewById<TextView>(R.id.tvTitle2).text = context.getString(R.string.train_self_servise_on_msg)
                }
                else {
                    // The format arguments are passed in this order: table number, wagon number,
                    // then restaurant name.
                    itemView.findViewById<TextView>(R.id.tvTitle2).text = context.getString(R.string.order_pickup_status_booked_table_in_vagon, tableNumber, wagonNumber, order.restaurant.name)
                }
            }
            else if (tableNumber != null) {
                itemView.findViewById<Button>(R.id.bTrackOrder).hide()

                if (order.restaurant.isRestaurantHasSelfService(wagonNumber)) {
                    itemView.findViewById<TextView>(R.id.tvTitle2).text = context.getString(R.string.qr_code_self_servise_on_msg)
                }
                else {
                    itemView.findViewById<TextView>(R.id.tvTitle2).text = context.getString(R.string.qr_code_self_servise_off_msg, tableNumber)
                }
            }
            else {
                if (order.bookedSeats == null) {
                    itemView.findViewById<TextView>(R.id.tvTitle2).text = context.getString(R.string.order_tracking_pick_up_at_title)
                }
                else {
                    // The seat count chooses the plural form and also fills its placeholder, so 1
                    // and 3 booked seats can select different quantity strings.
                    itemView.findViewById<TextView>(R.id.tvTitle2).text = context.resources.getQuantityString(R.plurals.order_tracking_pick_up_at_title_seats, order.bookedSeats!!, order.bookedSeats)
                }
            }

            //Circle of position
            when (order.status) {
                // For non drive-in orders, the badge is white with light text before the
                // restaurant answers and white with accent text while preparing. Every other
                // status string makes it green with white text.
                null -> {
                    itemView.findViewById<TextView>(R.id.tvCircle2).setTextColor(ContextCompat.getColor(context, R.color.colorLightText))
                    itemView.findViewById<TextView>(R.id.tvCircle2).setBackgroundResource(R.drawable.badge_oval_tracking_white)
                }
                "waitingForRestaurantAnswer" -> {
                    itemView.findViewById<TextView>(R.id.tvCircle2).setTextColor(ContextCompat.getColor(context, R.color.colorLightText))
                    itemView.findViewById<TextView>(R.id.tvCircle2).setBackgroundResource(R.drawable.badge_oval_tracking_white)
                }
                "preparing" -> {
                    itemView.findViewById<TextView>(R.id.tvCircle2).setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                    itemView.findViewById<TextView>(R.id.tvCircle2).setBackgroundResource(R.drawable.badge_oval_tracking_white)
                }
                else -> {
                    itemView.findViewById<TextView>(R.id.tvCircle2).setTextColor(ContextCompat.getColor(context, R.color.white))
                    itemView.findViewById<TextView>(R.id.tvCircle2).setBackgroundResource(R.drawable.badge_oval_tracking_green)
                }
            }

            //Button configuration
            itemView.findViewById<Button>(R.id.bTrackOrder).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person_walking_green, 0, 0, 0)

            //Line
            itemView.findViewById<View>(R.id.vLine2).visibility = View.INVISIBLE
        }

        // The listener is attached in both branches, including where the button was hidden. It
        // uses the lat and lng settled above.
        itemView.findViewById<Button>(R.id.bTrackOrder).setOnClickListener {
            // The travel mode is worked out again at click time from the same drive-in check that
            // chose the car or walking icon.
            val method = if (order.isDriveInOrder()) "driving" else "walking"
            val uri = "https://www.google.com/maps/dir/?api=1&destination=$lat,$lng&travelmode=$method"
            // ACTION_VIEW on an https directions URL lets the system choose a maps app or a
            // browser to handle it.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            context.startActivity(intent)
        }
    }
}
