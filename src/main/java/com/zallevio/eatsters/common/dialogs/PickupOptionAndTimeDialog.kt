/*
 * Dialog where the user picks a pickup method from the order state's available options, a pickup
 * time slot and, for eat-in, a number of booked seats. onViewCreated calls configure, which fills
 * the three pickers. Changing the method triggers a throttled rebuild of the time list through the
 * handler. Confirming writes method and seats back to OrderStateManager, hands the chosen slot to
 * the listener and dismisses. times and timesString are parallel lists, rebuilt on each reload and
 * indexed by the time picker's value.
 */
package com.zallevio.eatsters.common.dialogs

import android.os.Bundle
import android.os.Handler
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.dialogs.common.BSFullScreenFragment
import com.zallevio.eatsters.common.managers.order_state_manager.OrderStateManager
import com.zallevio.eatsters.common.managers.order_state_manager.PickupOptionType
import com.zallevio.eatsters.common.managers.order_state_manager.ReservationType

import kotlinx.android.synthetic.main.dialog_pickup_options.view.*

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

class PickupOptionAndTimeDialog : BSFullScreenFragment() {

    private var _listener: WeakReference<PickupOptionAndTimeDialogListener>? = null
    /**
     * Held weakly so the dialog does not keep the listener alive; assigning null is ignored and
     * keeps the previous reference.
     */
    var listener: PickupOptionAndTimeDialogListener?
        get() = _listener?.get()
        set(value) {
            if (value != null) {
                _listener = WeakReference(value)
            }
        }

    /**
     * Updated whenever the time picker moves; when non-zero it wins over requestedTime in choosing
     * the preselected slot after a reload.
     */
    var lastSelectedTime: Long = 0L
    /**
     * Read by onViewCreated, so it must be set before the view is created to preselect a saved
     * slot.
     */
    var lastSavedTime: Long = 0L
    /**
     * Only changes the confirm button's label.
     */
    var presettingsMode = false
    var shouldReloadTimePicker = false
    private var requestedTime: Calendar? = null

    val orderStateManager by lazy { OrderStateManager.shared }
    var FIFTEEN_MINUTES_IN_MILLIS: Long = 15 * 60 * 1000
    var THIRTY_MINUTES_IN_MILLIS: Long = 30 * 60 * 1000
    var times: MutableList<Long> = mutableListOf()
    var timesString: MutableList<String> = mutableListOf()

    init {
        dimmedColor = R.color.black_40
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.dialog_pickup_options, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configure(lastSavedTime)
    }

    /**
     * Requires the view to exist, since every access goes through view!!.
     */
    fun configure(lastSavedTime: Long) {
        val cal = Calendar.getInstance()
        cal.timeInMillis = lastSavedTime
        requestedTime = cal
        val bConfirm = view!!.bConfirmDialog!!
        if (presettingsMode) {
            bConfirm.setText(R.string.confirm_and_continue)
        } else {
            bConfirm.setText(R.string.Confirm)
        }
        val pickupsMethods = getPickupsMethods()
        val pickupOptions = getPickupsOptions()

        view!!.npPickupMethod.minValue = 0
        // With one method, min and max are both 0 and the picker is fixed on that entry.
        view!!.npPickupMethod.maxValue = pickupsMethods.size - 1
        view!!.npPickupMethod.wrapSelectorWheel = false

        view!!.npPickupMethod.wrapSelectorWheel = false
        view!!.npPickupMethod.displayedValues = pickupsMethods.toTypedArray()

        // With a single method the picker stays on index 0, so no lookup of the saved type is
        // needed.
        if (pickupsMethods.size > 1) {
            view!!.npPickupMethod.value = pickupOptions.indexOf(orderStateManager.pickUpOptionType())
        }

        val noSeats = orderStateManager.orderItemsCount()
        view!!.npBookedSeats.minValue = 1
        // Allows up to 1.5 seats per item, rounded: 4 items give 6, 3 items give 4.5, which
        // roundToInt makes 5.
        view!!.npBookedSeats.maxValue = (noSeats * 1.5f).roundToInt()
        view!!.npBookedSeats.wrapSelectorWheel = false

        view!!.npPickupMethod.setOnValueChangedListener { picker, oldVal, newVal ->
            reloadTimePickerIfNeed(pickupOptions[newVal])
        }
        view!!.npPickupTime.setOnValueChangedListener { _, _, newVal ->
            lastSelectedTime = times[newVal]
        }
        view!!.npPickupTime.wrapSelectorWheel = false
        // Falls back to the item count when no seat number was saved.
        view!!.npBookedSeats.value = orderStateManager.bookedSeats ?: noSeats

        view!!.npPickupTime.reloadTimePicker(orderStateManager.pickUpOption() != ReservationType.HERE.value)

        // Only shows the row here; nothing in configure hides it otherwise.
        if (orderStateManager.pickUpOption() == ReservationType.HERE.value && orderStateManager.shouldBookedSeatsBeVisibleHelper()) {
            view!!.llBookedSeats.visibility = View.VISIBLE
        }

        bConfirm.setOnClickListener {
            val pickupOption = pickupOptions[view!!.npPickupMethod.value]
            val isToGo: Boolean
            val seats: Int?
            when (pickupOption) {
                PickupOptionType.EAT_IN -> {
                    isToGo = false
                    seats = view!!.npBookedSeats.value
                }

                PickupOptionType.TO_GO -> {
                    isToGo = true
                    seats = null
                }

                else -> {
                    isToGo = false
                    seats = null
                }
            }
            orderStateManager.setIsTogo(isToGo)
            orderStateManager.bookedSeats = seats
            orderStateManager.setPickUpOptionType(pickupOption)
            val index = view!!.npPickupTime.value
            val now = Calendar.getInstance()
            // If the dialog stayed open until the chosen slot passed, a fresh first slot is sent
            // instead, computed from the saved pickup option.
            if (times[index] < now.timeInMillis) {
                listener?.updatePickupAndTimeOption(firstTimeData())
            } else {
                val pickupTimeOption = Pair(times[index], timesString[index])
                listener?.updatePickupAndTimeOption(pickupTimeOption)
            }
            dismiss()
        }
    }

    /**
     * Rebuilds both lists from the first usable slot up to closing time, e.g. first slot 12:10
     * with closing 13:00 gives 12:10, 12:25, 12:40, 12:55.
     */
    private fun NumberPicker.reloadTimePicker(toGo: Boolean) {
        val closingTime = orderStateManager.restaurantClosingAt()
        times = mutableListOf()
        timesString = mutableListOf()
        val cal = Calendar.getInstance()
        val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())

        val firstTimeUsefull = firstTimeData(toGo)
        times.add(firstTimeUsefull.first)
        timesString.add(firstTimeUsefull.second)

        // Further slots every fifteen minutes until closing time
        if (!orderStateManager.isInFetivaleMode() && !orderStateManager.hasSelectedPlaceNumber()) {
            var startTime = firstTimeUsefull.first + FIFTEEN_MINUTES_IN_MILLIS
            while (startTime < closingTime) {
                cal.timeInMillis = startTime
                times.add(startTime)
                val timeString = formatter.format(cal.time)
                timesString.add(timeString)
                startTime += FIFTEEN_MINUTES_IN_MILLIS
            }
        }

        // NumberPicker rejects displayedValues shorter than its current range, so the range is
        // collapsed to 0 before the new labels are set and only then widened.
        this.minValue = 0
        this.maxValue = 0
        this.displayedValues = timesString.toTypedArray()
        this.maxValue = timesString.size - 1
        this.wrapSelectorWheel = false
        // A slot the user already picked is preferred over the requested time from configure.
        if (lastSelectedTime > 0L) {
            selectTime(lastSelectedTime)
        } else {
            requestedTime?.let {
                selectTime(it.timeInMillis)
            }
        }
    }

    /**
     * Picks the first slot within 7.5 minutes of the target, else index 0: target 12:30 against
     * 12:10, 12:25 selects 12:25, five minutes away.
     */
    private fun selectTime(lastSelecetedTime: Long) {
        var i = 0
        for ((j, time) in times.withIndex()) {
            if (abs(time - lastSelecetedTime) < (FIFTEEN_MINUTES_IN_MILLIS / 2)) {
                i = j
                break
            }
        }
        view?.npPickupTime?.let { picker ->
            picker.value = i
        }
    }

    /**
     * Carries both the deferred reloads and the delayed retries, so clearing it cancels either
     * kind.
     */
    var handler: Handler = Handler()
    var lastReloadTime = 0L
    /**
     * Minimum gap between reloads, in milliseconds.
     */
    var reloadTheshold = 300

    // Reloads are throttled; a call within the threshold is retried later
    fun reloadTimePickerIfNeed(selectedValue: PickupOptionType) {
        // A newer selection drops the reload or retry still pending for an older one.
        handler.removeCallbacksAndMessages(null)
        // The retry waits as long as has already passed, not the remaining time: at 100 ms it
        // waits 100, then 200 elapsed waits 200, then 400 passes the threshold and reloads.
        val timeSinceLastReload = (System.currentTimeMillis() - lastReloadTime)
        if (timeSinceLastReload > reloadTheshold) {
            lastReloadTime = System.currentTimeMillis()
            // Posted rather than run inline so the picker's own change callback finishes first;
            // the null check covers a view destroyed in between.
            handler.post {
                if (view?.npPickupTime != null) {
                    view?.llBookedSeats?.let { llBookedSeats ->
                        llBookedSeats.visibility = if (selectedValue == PickupOptionType.EAT_IN && orderStateManager.shouldBookedSeatsBeVisibleHelper()) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    }
                    // EAT_IN and unlisted types build the eat-in slots; TO_GO and DRIVE_IN build
                    // the to-go slots.
                    when (selectedValue) {
                        PickupOptionType.EAT_IN -> view!!.npPickupTime.reloadTimePicker(false)
                        PickupOptionType.TO_GO -> view!!.npPickupTime.reloadTimePicker(true)
                        PickupOptionType.DRIVE_IN -> view!!.npPickupTime.reloadTimePicker(true)
                        else -> view!!.npPickupTime.reloadTimePicker(false)
                    }
                }
            }
        } else {
            handler.postDelayed({
                reloadTimePickerIfNeed(selectedValue)
            }, timeSinceLastReload)
        }
    }

    /**
     * Labels come out in the same order as getPickupsOptions, so a picker index maps to the option
     * at that index; eat-in names the selected place, unknown types read as to-go.
     */
    private fun getPickupsMethods(): List<String> {
        val all = orderStateManager.availablePickupOptions()
        val pickupsNames = mutableListOf<String>()
        for (pickupOption in all) {
            pickupsNames += when (pickupOption) {
                PickupOptionType.EAT_IN -> {
                    if (orderStateManager.hasSelectedPlaceNumber()) {
                        getString(R.string.eat_in_on_place, orderStateManager.placeNumber())
                    } else {
                        getString(R.string.eat_in)
                    }
                }

                PickupOptionType.TO_GO -> {
                    getString(R.string.to_go)
                }

                PickupOptionType.DRIVE_IN -> {
                    getString(R.string.pickup_option_drive_in)
                }

                PickupOptionType.TRAIN -> {
                    getString(R.string.trains)
                }

                else -> {
                    getString(R.string.to_go)
                }
            }
        }
        return pickupsNames
    }

    /**
     * Re-read on each call; the index mapping relies on it returning the same order as used for
     * the labels.
     */
    fun getPickupsOptions() = orderStateManager.availablePickupOptions()

    /**
     * Derives to-go from the saved pickup option rather than the picker's current value.
     */
    private fun firstTimeData(): Pair<Long, String> {
        return firstTimeData(orderStateManager.pickUpOption() != ReservationType.HERE.value)
    }

    /**
     * Asks the order state to ignore any saved time, so the result is the earliest slot now
     * possible.
     */
    private fun firstTimeData(isToGo: Boolean): Pair<Long, String> {
        return orderStateManager.firstTimeData(isToGo = isToGo, ignoreSaved = true)
    }
}
