/*
 * Binds the restaurant header row of the details list: the title, distance, open status with a
 * collapsible working-hours list, loyalty and rating widgets, service icons and a preparation-time
 * line. configure stores the model and then calls the status, loyalty, rating and prep-time
 * helpers in turn. Taps on the status area, expand arrow and loyalty view are passed to a weakly
 * held RestaurantInfoCellDelegate rather than handled here. The prep-time line shows one of three
 * states: not accepting orders when inactive, the next opening when closed, or an estimated ready
 * time or minute range when open.
 */
package com.zallevio.eatsters.common.adapter.restaurant_details.cells

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.nearby.cells.LoyaltyViewAdapter
import com.zallevio.eatsters.common.adapter.nearby.cells.RatingViewAdapter
import com.zallevio.eatsters.common.adapter.restaurant_details.BaseCell
import com.zallevio.eatsters.common.adapter.restaurant_details.WorkTimeItemsAdapter
import com.zallevio.eatsters.common.adapter.restaurant_details.data.RestaurantHeaderViewmodel
import com.zallevio.eatsters.common.adapter.restaurant_details.data.WorkingTimeItem
import com.zallevio.eatsters.common.model.Restaurant
import com.zallevio.eatsters.common.model.businessHoursSorted
import com.zallevio.eatsters.common.model.hasDriveIn
import com.zallevio.eatsters.common.model.hasEatIn
import com.zallevio.eatsters.common.model.hasToGo
import com.zallevio.eatsters.common.model.hasTrain
import com.zallevio.eatsters.common.util.Consts
import com.zallevio.eatsters.common.util.showHide
import com.zallevio.eatsters.common.view.RestaurantStateTextView
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class RestaurantInfoCell(view: View) : BaseCell(view) {

    var model: RestaurantHeaderViewmodel? = null
    /**
     * Held weakly so the cell does not keep its listener alive; each click resolves it at tap
     * time, and a null or cleared reference makes the tap do nothing.
     */
    var delegate: WeakReference<RestaurantInfoCellDelegate>? = null

    val restaurantNameLabel: TextView = view.findViewById(R.id.restaurantNameLabel)
    val distanceLabel: TextView = view.findViewById(R.id.distanceLabel)
    val workItemsList: RecyclerView = view.findViewById(R.id.workItemsList)
    val statusContainer: LinearLayout = view.findViewById(R.id.statusContainer)
    val statusLabel: RestaurantStateTextView = view.findViewById(R.id.statusLabel)
    val prepTimeLabel: TextView = view.findViewById(R.id.tvRestaurantPrepTime)
    val expandButton: ImageView = view.findViewById(R.id.expandButton)

    fun configure(model: RestaurantHeaderViewmodel) {
        this.model = model
        val distance = model.distance
        // Distance is hidden for train restaurants even when a value is present.
        if (distance == null || model.restaurant.hasTrain()) {
            distanceLabel.visibility = View.GONE
        } else {
            distanceLabel.text = distance
            distanceLabel.visibility = View.VISIBLE
        }
        // Train restaurants are titled by name, all others by address.
        if (model.restaurant.hasTrain()) {
            restaurantNameLabel.text = model.restaurant.name
        } else {
            restaurantNameLabel.text = model.restaurant.address
        }
        configureRestaurantStatus(model)
        configureLoyalty(model)
        configureRating(model)
        configurePrepTime(model.restaurant)

        // Each service icon follows its own flag on the restaurant model.
        itemView.findViewById<ImageView>(R.id.ivEatIn).showHide(model.restaurant.hasEatIn())
        itemView.findViewById<ImageView>(R.id.ivToGo).showHide(model.restaurant.hasToGo())
        itemView.findViewById<ImageView>(R.id.ivDriveIn).showHide(model.restaurant.hasDriveIn())
    }

    fun configureRestaurantStatus(model: RestaurantHeaderViewmodel) {
        statusContainer.visibility = View.VISIBLE

        // init fills the label from the restaurant; its text is then rewritten in upper case using
        // the device locale.
        statusLabel.init(model.restaurant)
        statusLabel.text = statusLabel.text.toString().uppercase(Locale.getDefault())

        // A fresh adapter is built on every bind: the full working-time list when expanded, an
        // empty one when collapsed, which leaves no rows visible.
        val dataSource: List<WorkingTimeItem> = if (model.expanded) {
            model.workingTimeList
        } else {
            listOf()
        }

        val adapter = WorkTimeItemsAdapter(dataSource)
        workItemsList.adapter = adapter
        adapter.notifyDataSetChanged()

        // Neither listener changes model.expanded; both only ask the delegate to toggle, so the
        // arrow and list here reflect model.expanded as it stood when this method ran.
        expandButton.setOnClickListener { delegate?.get()?.toggleWorkTimeList() }
        statusContainer.setOnClickListener { delegate?.get()?.toggleWorkTimeList() }

        if (model.expanded) {
            expandButton.setImageResource(R.drawable.ic_arrow_up)
        } else {
            expandButton.setImageResource(R.drawable.ic_arrow_down)
        }
    }

    fun configureLoyalty(model: RestaurantHeaderViewmodel) {
        // A new LoyaltyViewAdapter is created over the row view on each bind, and its click passes
        // this model's restaurant to the delegate.
        val loyaltyViewAdapter = LoyaltyViewAdapter(itemView)
        model.restaurant.let {
            loyaltyViewAdapter.configure(it)
        }
        loyaltyViewAdapter.loyalty.setOnClickListener { delegate?.get()?.loyaltyTapped(model.restaurant) }
    }

    fun configureRating(model: RestaurantHeaderViewmodel) {
        val ratingViewAdapter = RatingViewAdapter(itemView)
        ratingViewAdapter.configure(model.restaurant)
        // Rating is display-only in this row.
        ratingViewAdapter.rating.isClickable = false
    }

    /**
     * Checks run in the order inactive, closed, open; the first two return early, so later code
     * can assume the restaurant is active and open.
     */
    private fun configurePrepTime(item: Restaurant) {
        // Set preptime label text, color and image
        if (!item.isActive) {
            prepTimeLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.time, 0, 0, 0)
            prepTimeLabel.setText(R.string.currently_not_accepting_orders)
            prepTimeLabel.setTextColor(ContextCompat.getColor(prepTimeLabel.context, R.color.red))
            return
        }
        if (!item.isOpen) {
            // Find upcoming opening date
            val currentDay = Calendar.getInstance()
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so this gives 0 for Sunday through 6 for
            // Saturday, which is compared against each business-hours day.
            val dayNumber = (currentDay.get(Calendar.DAY_OF_WEEK) - 1)
            val todayOpeningHour = item.businessHoursSorted().find { it.day == dayNumber }
            // Check if opening date is still up today
            var upcomingOpeningDate: Date? = null
            var upcomingOpeningDayNumber: Int? = null
            // openTime is in seconds and is compared as an absolute time against now; today's
            // opening counts only if it is still ahead.
            if (todayOpeningHour != null && ((todayOpeningHour.openTime * 1000) > currentDay.timeInMillis)) {
                upcomingOpeningDate = Date(todayOpeningHour.openTime * 1000)
                upcomingOpeningDayNumber = dayNumber
            } else {
                // Find first upcoming opening date
                for (day in (dayNumber + 1) until (dayNumber + 7)) {
                    val openingHour = item.businessHoursSorted().find { it.day == day % 7 }
                    if (openingHour != null && openingHour.openTime != 0L) {
                        upcomingOpeningDate = Date(openingHour.openTime * 1000)
                        upcomingOpeningDayNumber = day % 7
                        break
                    }
                }
            }
            // Opening time and day display format
            val hourFormatter = SimpleDateFormat("H:mm", Locale.getDefault())
            val dayFormatter = SimpleDateFormat("d. M.", Locale.getDefault())
            if (upcomingOpeningDate != null && upcomingOpeningDayNumber != null) {
                val openingTime = hourFormatter.format(upcomingOpeningDate)
                // The dayNumber branch can only come from the today check, since the scan never
                // yields today's number.
                when (upcomingOpeningDayNumber) {
                    dayNumber -> {
                        prepTimeLabel.text = prepTimeLabel.context.getString(R.string.opening_at_time, openingTime)
                    }
                    (dayNumber + 1) % 7 -> {
                        prepTimeLabel.text = prepTimeLabel.context.getString(R.string.opening_tomorrow_at, openingTime)
                    }
                    else -> {
                        // Moves the calendar forward to the opening day for the date text; e.g.
                        // Friday (5) to Tuesday (2) adds (2 + 7 - 5) % 7 = 4 days. The hour still
                        // comes from openTime.
                        currentDay.add(Calendar.DAY_OF_MONTH, (upcomingOpeningDayNumber + 7 - dayNumber) % 7)
                        prepTimeLabel.text = prepTimeLabel.context.getString(R.string.opening_at_date, dayFormatter.format(currentDay.time), openingTime)
                    }
                }
                prepTimeLabel.setTextColor(ContextCompat.getColor(prepTimeLabel.context, R.color.colorLightText))
            } else {
                // No opening was found today or in the next six days.
                prepTimeLabel.setText(R.string.restaurant_closed)
                prepTimeLabel.setTextColor(ContextCompat.getColor(prepTimeLabel.context, R.color.red))
            }
            prepTimeLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_clock_light_gray, 0, 0, 0)
            return
        }

        prepTimeLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_clock_light_gray, 0, 0, 0)

        // With an average prep time, the label shows a clock time: now plus the average plus 5
        // minutes, truncated down to a multiple of Consts.FIVE_MINUTES_IN_MILLIS.
        if (item.averagePreptime != 0) {
            val dateFormatter = SimpleDateFormat("H:mm", Locale.getDefault())
            val cal = Calendar.getInstance()
            cal.add(Calendar.MINUTE, item.averagePreptime + 5)
            cal.timeInMillis -= cal.timeInMillis % Consts.FIVE_MINUTES_IN_MILLIS
            prepTimeLabel.text =
                    prepTimeLabel.context.getString(R.string.earliest_at_time, dateFormatter.format(cal.time))
        } else {
            // Without an average, the label shows a minute range, shortened to one approximate
            // value when min equals max, e.g. 15 and 15 give "~ 15 min".
            if (item.preptimeMin == item.preptimeMax) {
                prepTimeLabel.text = String.format("~ %d min", item.preptimeMax)
            } else {
                prepTimeLabel.text = String.format("%d - %d min", item.preptimeMin, item.preptimeMax)
            }
        }
        prepTimeLabel.setTextColor(ContextCompat.getColor(prepTimeLabel.context, R.color.colorPrimaryText))
    }
}
