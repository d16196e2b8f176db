/*
 * Shows how and when the current order will be handed over, using the order, pickup option and
 * requested time held by the shared OrderStateManager. When the view is inflated from XML, taps on
 * either button or on the view itself are wired to actionHandler, and the display is filled once.
 * updatePickUpMethodAndTime is public, so it can be run again to refresh the display. It picks
 * exactly one case (festival to-go, train, to-go or drive-in, or eat-here) and writes the method
 * label, the method button with its icon, and the time button with its icon.
 */
package com.zallevio.eatsters.common.activities.order_overview.partials.pickupMethodView

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import com.zallevio.eatsters.common.managers.order_state_manager.PickupOption
import com.zallevio.eatsters.common.model.Order
import com.zallevio.eatsters.common.model.isRestaurantHasSelfService
import com.zallevio.eatsters.common.util.hide
import com.zallevio.eatsters.common.util.show
import com.zallevio.eatsters.common.util.showHide

import kotlinx.android.synthetic.main.partial_pickup_method_view.view.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.min

class PickupMethodView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Called for every tap wired in onFinishInflate; while it is null, taps do nothing.
     */
    var actionHandler: (() -> Unit)? = null
    /**
     * The getters below read this shared manager on each access, so they always return its current
     * state, never a snapshot.
     */
    val manager = OrderStateManager.shared

    /**
     * Inflates the layout into this view, which is what lets the synthetic widget references below
     * resolve against its children.
     */
    init {
        View.inflate(context, R.layout.partial_pickup_method_view, this)
    }

    /**
     * Android calls this after inflation from XML, so listeners are set and the first fill happens
     * only then.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        methodButton.setOnClickListener {
            editAction()
        }
        timeButton.setOnClickListener {
            editAction()
        }
        setOnClickListener {
            editAction()
        }
        updatePickUpMethodAndTime()
    }

    /**
     * Nullable; updatePickUpMethodAndTime leaves most widgets unchanged when it is null.
     */
    val order
        get() = manager.order

    /**
     * With no requested time this is 0; pickupTime then says as soon as possible.
     */
    val timeOption
        get() = manager.requestedTime?.timeInMillis ?: 0L

    /**
     * Each read calls manager.pickupOption() again, and a property with a custom getter cannot be
     * smart-cast.
     */
    val pickupOption
        get() = manager.pickupOption()

    /**
     * For example, a requested time of 14:05 local time gives "14:05"; with no requested time it
     * gives the deliver_asap string.
     */
    val pickupTime
        get() = if (manager.requestedTime == null) context.getString(R.string.deliver_asap)
        else SimpleDateFormat("HH:mm", Locale.getDefault()).format(timeOption)


    fun updatePickUpMethodAndTime() {
        // Reset first because the Here branch hides the time widgets and the Train branch swaps
        // the time icon; without this a later call would keep that state.
        timeButton.show()
        timeIcon.show()

        timeIcon.setImageResource(R.drawable.ic_pickup_time)

        val order = this.order ?: return
        // Restores the label and both buttons and enables the view, undoing the served-on-table
        // mode.
        showSimpleTimeInfo(false)

        // The first matching case wins, so festival mode without a place number overrides any
        // pickup option; if no case matches, the texts keep their old values.
        when {
            order.restaurant.isFestivalMode && order.placeNumber == null -> {
                pickupMethodLabel.text = pickupMethodLabel.context.getString(R.string.to_go)

                methodButton.text = ""
                methodIcon.setImageResource(R.drawable.ic_pickup_option_to_go)

                timeButton.text = timeButton.context.getString(R.string.deliver_asap)
            }
            pickupOption is PickupOption.Train -> {
                // Cast again because pickupOption cannot be smart-cast; if the second read is not
                // Train, the method returns with nothing else changed.
                val option = pickupOption as? PickupOption.Train ?: return
                var optionName = pickupOption.title(pickupMethodLabel.context)
                // The self-service suffix depends on the wagon, so it is appended only when this
                // wagon number qualifies.
                if (order.restaurant.isRestaurantHasSelfService(wagonNumber = option.vagonNumber)) {
                    optionName += " (${this.context.getString(R.string.self_service)})"
                }
                pickupMethodLabel.text = optionName
                methodButton.text = "${option.placeNumber}"
                methodIcon.setImageDrawable(pickupOption.iconRes(methodButton.context))

                // In this case the time button shows the wagon number beside a carriage icon
                // instead of a time.
                timeIcon.setImageResource(R.drawable.ic_carriage_active)
                timeButton.text = option.vagonNumber.toString()
            }
            // ToGo is matched by type and DriveIn by equality, so DriveIn must be a single value.
            pickupOption is PickupOption.ToGo || pickupOption == PickupOption.DriveIn -> {
                pickupMethodLabel.text = pickupOption.title(pickupMethodLabel.context)

                methodButton.text = ""
                methodIcon.setImageDrawable(pickupOption.iconRes(methodButton.context))

                timeButton.text = pickupTime
            }
            pickupOption is PickupOption.Here -> {
                // A place number hides the time widgets and is shown. Otherwise booked seats are
                // used with the time kept. If both are null, the method returns and the label
                // keeps its old text.
                val placeNumber = if (order.placeNumber != null) {
                    timeButton.hide()
                    timeIcon.hide()
                    order.placeNumber
                } else order.bookedSeats
                placeNumber ?: return

                var optionName = pickupOption.title(pickupMethodLabel.context)
                if (order.restaurant.isRestaurantHasSelfService(wagonNumber = null)) {
                    optionName += " (${this.context.getString(R.string.self_service)})"
                }
                pickupMethodLabel.text = optionName
                methodButton.text = "$placeNumber"
                methodIcon.setImageDrawable(pickupOption.iconRes(methodButton.context))
                timeButton.text = pickupTime
            }
        }
    }

    /**
     * true leaves only servedOnTableLabel visible and disables the view; false does the reverse.
     */
    private fun showSimpleTimeInfo(show: Boolean) {
        servedOnTableLabel.showHide(show)
        pickupMethodLabel.showHide(!show)
        methodButton.showHide(!show)
        timeButton.showHide(!show)
        isEnabled = !show
    }

    private fun showReservedTableTimeInfo(tableNumber: Int) {
        showSimpleTimeInfo(true)
        servedOnTableLabel.text = servedOnTableLabel.context.getString(R.string.order_suc_qr_deliver_to_table, tableNumber)
    }

    private fun showLefoverTimeInfo(order: Order) {
        showSimpleTimeInfo(true)
        val cal = Calendar.getInstance()
        var timeInMs = order.restaurant.todayClosingAt
        // In festival mode leftovers can be picked up for at most one hour, but never after closing
        if (order.restaurant.isFestivalMode) timeInMs = min(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1), timeInMs)
        cal.timeInMillis = timeInMs
        servedOnTableLabel.text = servedOnTableLabel.context.getString(R.string.order_suc_pickup_leftovers, String.format(Locale.getDefault(), "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)))
    }

    fun editAction() {
        actionHandler?.invoke()
    }

}
