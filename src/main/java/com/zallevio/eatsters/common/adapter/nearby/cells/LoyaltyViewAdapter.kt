/*
 * Shows a restaurant's loyalty badge with text, background and icon chosen by loyalty against
 * loyalityMax, or hides it when the maximum is zero.
 */
package com.zallevio.eatsters.common.adapter.nearby.cells

import android.widget.TextView

import androidx.core.text.HtmlCompat

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.model.Restaurant

import android.view.View

class LoyaltyViewAdapter(val view : View){

    var loyalty: TextView = view.findViewById<View>(R.id.tvLoyalty) as TextView

    fun configure(restaurant: Restaurant){
        if (restaurant.loyalityMax != 0) {
            loyalty.visibility = View.VISIBLE

            // Full is checked first, so 5 of 5 picks reward_full, 0 of 5 reward_empty and 3 of 5
            // reward_some; both counts are format arguments.
            loyalty.text = HtmlCompat.fromHtml(view.context.getString(when {
                restaurant.loyalty >= restaurant.loyalityMax -> R.string.reward_full
                restaurant.loyalty == 0 -> R.string.reward_empty
                else -> R.string.reward_some
            }, restaurant.loyalty, restaurant.loyalityMax), HtmlCompat.FROM_HTML_MODE_LEGACY)

            loyalty.background = view.context.resources.getDrawable(
                    if (restaurant.loyalty >= restaurant.loyalityMax) R.drawable.button_green_light
                    else R.drawable.button_gray_angular)

            // The icon checks only for zero, so any nonzero count, full included, gets the green
            // present.
            loyalty.setCompoundDrawablesWithIntrinsicBounds(
                    if (restaurant.loyalty == 0) R.drawable.ic_present_grey
                    else R.drawable.ic_present_green, 0, 0, 0)
        }
        else {
            loyalty.visibility = View.GONE
        }
    }
}
