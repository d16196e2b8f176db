/*
 * Fills a restaurant row's prep-time label, clock icon, text colour and meal-list opacity from the
 * restaurant's state. Inactive restaurants show a not-accepting notice in red. Closed ones show
 * the next opening found in their business hours, or a closed notice. Open ones show the earliest
 * ready time or a prep-time range.
 */
package com.zallevio.eatsters.fragments.restaurants.nearby

import androidx.core.content.ContextCompat
import com.zallevio.eatsters.R
import com.zallevio.eatsters.common.model.Restaurant
import com.zallevio.eatsters.common.model.businessHoursSorted
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun RestaurantsAdapter.ViewHolder.handlePrepTime(
    item: Restaurant,
    holder: RestaurantsAdapter.ViewHolder
) {
    val context = holder.itemView.context
    if (!item.isActive) {
        holder.prepTime.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.time, 0, 0, 0)
        holder.prepTime.setText(R.string.currently_not_accepting_orders)
        holder.rvMeals.alpha = 0.7f
        holder.prepTime.setTextColor(
            ContextCompat.getColor(context, R.color.red)
        )
    } else if (!item.isOpen) {
        val cal = Calendar.getInstance()
        // Calendar numbers Sunday as 1, so this gives 0 for Sunday through 6 for Saturday, the
        // scale the business hours days are compared on.
        val day = cal.get(Calendar.DAY_OF_WEEK) - 1
        var openDay: Int? = null
        var openAt: Date? = null
        // take today's business hours record and check whether it still opens later today
        val bh = item.businessHoursSorted().firstOrNull { businessHours ->
            businessHours.day == day
        }
        // openTime is in seconds and is scaled to milliseconds to compare with now, so today
        // counts only while its opening is still ahead.
        if (bh != null && bh.openTime * 1000 > cal.timeInMillis) {
            openDay = day
            openAt = Date(bh.openTime * 1000)
        } else {
            // Checks the next six days with wraparound, e.g. day 5 checks 6, 0, 1, 2, 3, 4; a
            // record whose openTime is 0 is skipped as not opening.
            for (i in day + 1 until day + 7) {
                val record = item.businessHoursSorted().firstOrNull { businessHours ->
                    businessHours.day == i % 7
                }
                if (record != null && record.openTime != 0L) {
                    openDay = i % 7
                    openAt = Date(record.openTime * 1000)
                    break
                }
            }
        }
        // Both are set together, so null here means no opening was found within the week.
        if (openAt != null && openDay != null) {
            // Shows only the time of day of the opening, e.g. 9:05, in the device's zone.
            val dateFormat = SimpleDateFormat("H:mm", Locale.getDefault())
            val time = dateFormat.format(openAt)

            // Chooses today, tomorrow or a later day; tomorrow wraps, so on Saturday (6) it is day
            // 0.
            if (openDay == day) {
                // open later today
                holder.prepTime.text = context.getString(R.string.opening_at_time, time)
            } else if (openDay == (day + 1) % 7) {
                // open tomorrow
                holder.prepTime.text = context.getString(R.string.opening_tomorrow_at, time)
            } else {
                // open on a different day
                val dateFormat = SimpleDateFormat("d. M.", Locale.getDefault())
                // Days until openDay. Example: day 5 (Friday) and openDay 1 (Monday) give (1 + 7 - 5) %
                // 7 = 3.
                cal.add(Calendar.DAY_OF_MONTH, ((openDay) + 7 - day) % 7)
                // cal started at the current moment and was moved forward by the day gap, so this
                // formats the opening day's date.
                val date = dateFormat.format(cal.time)
                holder.prepTime.text = context.getString(R.string.opening_at_date, date, time)
            }
            holder.prepTime.setTextColor(
                ContextCompat.getColor(context, R.color.colorLightText)
            )
        } else {
            // no more opening times
            holder.prepTime.setText(R.string.restaurant_closed)
            holder.prepTime.setTextColor(
                ContextCompat.getColor(context, R.color.red)
            )
        }
        // Both closed outcomes share the light clock icon and the dimmed meal list.
        holder.prepTime.setCompoundDrawablesRelativeWithIntrinsicBounds(
            R.drawable.ic_clock_light_gray, 0, 0, 0
        )
        holder.rvMeals.alpha = 0.7f
    } else {
        holder.prepTime.setCompoundDrawablesRelativeWithIntrinsicBounds(
            R.drawable.ic_clock_light_gray, 0, 0, 0
        )
        // A nonzero average prep time takes precedence over the min-max range.
        if (item.averagePreptime != 0) {
            val deliveryTimeFormatter = SimpleDateFormat("H:mm", Locale.getDefault())
            val cal = Calendar.getInstance()
            cal.add(Calendar.MINUTE, item.averagePreptime + 5) // add prep time plus 5 minutes
            // Example: at 12:02 with 25 minutes average prep, adding 30 minutes gives 12:32,
            // floored to 12:30.
            cal.timeInMillis =
                cal.timeInMillis - (cal.timeInMillis % (5 * 60 * 1000)) // round down to nearest 5 mins
            holder.prepTime.text = context.getString(
                R.string.earliest_at_time, deliveryTimeFormatter.format(cal.time)
            )
        } else {
            // Equal bounds show one approximate value such as ~ 20 min; otherwise a range such as
            // 15 - 25 min.
            if (item.preptimeMin == item.preptimeMax) {
                holder.prepTime.text =
                    String.format("~ %d min", item.preptimeMax)
            } else {
                holder.prepTime.text = String.format("%d - %d min", item.preptimeMin, item.preptimeMax)
            }
        }
        // Every branch sets alpha, icon and colour, so nothing from an earlier bind of this holder
        // lingers.
        holder.rvMeals.alpha = 1f
        holder.prepTime.setTextColor(
            ContextCompat.getColor(context, R.color.colorPrimaryText)
        )
    }
}
