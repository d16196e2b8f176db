/*
 * Shows a meal's discount badge inside a cell view. configure picks the leftover badge before the
 * happy-hour badge, based on the model. When neither applies, it makes the badge transparent but
 * leaves its layout space. Both discount paths restore full opacity, set a background, strike
 * through the original price, and fill the info title and value. hide and show change visibility
 * separately from alpha, so a badge made transparent by configure still takes up space.
 */
package com.zallevio.eatsters.common.adapter.restaurant_details.cells

import android.text.Spannable
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.nearby.data.MealDataModel

class DiscountViewHolder(view: View) {

    val originalPriceLabel: TextView = view.findViewById(R.id.originalPrice)
    val discountPriceLabel = view.findViewById<TextView>(R.id.discountPrice)
    val infoTitleLabel = view.findViewById<TextView>(R.id.infoTitleLabel)
    val infoLabel = view.findViewById<TextView>(R.id.infoLabel)
    val discountView = view.findViewById<RelativeLayout>(R.id.discountView)

    fun configure(model: MealDataModel) {
        when {
            // Leftover is checked first, so a meal with both an active leftover and an active
            // happy hour shows the leftover badge.
            model.hasActiveLeftOver() -> configureLeftOver(model.originalPrice(), model.leftOverPrice(), model.meal.leftoverPortions)
            model.hasActiveHappyHour() -> configureHappyHour(model.originalPrice(), model.happyHourPrice(), model.happyHourTimeLeft())
            else -> {
                // Alpha 0 hides the badge but keeps its layout space, because visibility is left
                // unchanged here, unlike hide().
                discountView.alpha = 0f
            }
        }
    }

    fun configureLeftOver(originalPrice: String, discountPrice: String, portionsLeft: Int) {
        // Restores the opacity that configure's fallback branch may have set to 0 on an earlier
        // bind.
        discountView.alpha = 1f
        discountView.setBackgroundResource(R.drawable.discount_bg_leftover)
        setOriginalPrice(originalPrice)
        discountPriceLabel.text = discountPrice
        infoTitleLabel.setText(R.string.portions_left_title)
        // The portions_left_value string is formatted with portionsLeft as its single argument.
        infoLabel.text = infoLabel.context.getString(R.string.portions_left_value, portionsLeft)
    }

    // Shows the price struck through
    private fun setOriginalPrice(price: String) {
        // The SPANNABLE buffer type makes the stored text a Spannable, which the cast below relies
        // on.
        originalPriceLabel.setText(price, TextView.BufferType.SPANNABLE)
        originalPriceLabel.text.let {
            it as Spannable
            // The span runs from 0 to the text length with inclusive flags, so it covers the whole
            // price string.
            it.setSpan(StrikethroughSpan(), 0, it.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
    }

    fun configureHappyHour(originalPrice: String, discountPrice: String, timeLeft: String) {
        discountView.alpha = 1f
        discountView.setBackgroundResource(R.drawable.discount_bg_happy_hour)
        setOriginalPrice(originalPrice)
        discountPriceLabel.text = discountPrice
        infoTitleLabel.setText(R.string.happy_hour_left_title)
        // The time text is shown exactly as passed in, and the cell's updateHappyHourText can
        // later overwrite it.
        infoLabel.text = timeLeft
    }

    fun hide() {
        discountView.visibility = View.GONE
    }

    fun show() {
        discountView.visibility = View.VISIBLE
    }
}
