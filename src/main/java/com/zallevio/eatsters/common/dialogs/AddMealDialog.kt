/*
 * Dialog that shows one meal's name, price, ingredients, picture and variant count. When the meal
 * is discounted, it strikes through the original price and adds a sale price and badge, styled for
 * leftovers, happy hour or any other discount, checked in that order. configure fills the views
 * and is rerun by reload and by the happy-hour timer once the remaining time runs out. Between
 * those runs the timer periodically refreshes the badge countdown. Pressing add hands the meal to
 * the listener and closes the dialog.
 */
package com.zallevio.eatsters.common.dialogs

import android.content.Context
import android.text.Spannable
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.util.Log
import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.nearby.data.MealDataModel
import com.zallevio.eatsters.common.adapter.restaurant_details.data.happyHourTimeLeft
import com.zallevio.eatsters.common.adapter.restaurant_details.data.happyHoursDiscount
import com.zallevio.eatsters.common.util.TimerExecutor
import com.zallevio.eatsters.common.util.contextIfValid
import com.zallevio.eatsters.common.util.hide
import com.zallevio.eatsters.common.util.show
import kotlinx.android.synthetic.main.dialog_add_meal.*

class AddMealDialog(
    context: Context,
    val mealDataModel: MealDataModel
) : BaseDialog<AddMealDialogListener>(context) {

    var timer: TimerExecutor? = null

    // One span object is shared by every configure call and is applied to freshly set price text
    // each time.
    private val strikeThroughSpan = StrikethroughSpan()

    init {
        setContentView(R.layout.dialog_add_meal)
        configure(mealDataModel)

        addButton.setOnClickListener {
            listener?.addMealToBasket(mealDataModel)

            dismiss()
        }

        closeBtn.setOnClickListener {
            dismiss()
        }
    }

    fun configure(
        item: MealDataModel
    ) {
        // Stops and drops any running timer first, so a repeated configure (from reload or a tick)
        // never leaves an old timer ticking next to a new one.
        invalidateTimer()

        val meal = item.meal
        val restaurant = item.restaurant
        val context = tvMealName.context

        tvMealName.text = meal.name
        tvPrice.setText(item.originalPrice(), TextView.BufferType.SPANNABLE)
        tvMealIngredients.text = meal.ingredients

        ivItemMenu.contextIfValid()?.let { context ->
            Glide.with(context)
                .load("https:".plus(meal.pictureURL)) // prepend the scheme so Glide can load the URL
                .placeholder(R.drawable.ic_meal_placeholder)
                .apply(RequestOptions.centerCropTransform())
                .into(ivItemMenu)
        }

        val numberOfVariants = meal.variants.size
        // The label only appears when there is a choice, so one variant or none hides it.
        if (numberOfVariants > 1) {
            tvVariants.text = context.getString(R.string.more_variants_label, numberOfVariants)
            tvVariants.show()
        } else {
            tvVariants.hide()
        }

        if (item.hasSomeDiscount()) {

            // The text is set again as SPANNABLE so that the cast to Spannable below holds on this
            // exact text.
            tvPrice.setText(item.originalPrice(), TextView.BufferType.SPANNABLE)

            // Strikes through the whole original price, from 0 to its length. EXCLUSIVE_EXCLUSIVE
            // keeps the span from spreading over text inserted at either end.
            tvPrice.text.length.let {
                (tvPrice.text as Spannable).setSpan(
                    strikeThroughSpan,
                    0,
                    it,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            flBadge.visibility = View.VISIBLE
            flSalePrice.visibility = View.VISIBLE

            // Leftovers win over happy hour, and every other discount falls through to the bundle
            // styling.
            if (item.hasActiveLeftOver()) {
                flSalePrice.setBackgroundResource(R.drawable.price_rectangle_leftover)
                tvSalePrice.text = item.leftOverPrice()
                tvBadge.text = context.getString(
                    R.string.leftovers_badge,
                    item.getNumberOfPercentFromSale(
                        meal.originalPrice,
                        meal.leftoverPrice
                    ), meal.leftoverPortions
                )
                flBadge.setBackgroundResource(R.drawable.badge_container_leftover)
            } else if (item.hasActiveHappyHour()) {
                flSalePrice.setBackgroundResource(R.drawable.price_rectangle_happy_hour)
                tvSalePrice.text = item.happyHourPrice()
                tvBadge.text = context.getString(
                    R.string.happy_hours_badge,
                    meal.happyHoursDiscount(),
                    meal.happyHourTimeLeft()
                )
                flBadge.setBackgroundResource(R.drawable.badge_container_happy_hour)

                // Only the happy-hour branch starts the countdown.
                timer()?.start()
            } else {
                flSalePrice.setBackgroundResource(R.drawable.price_rectangle_bundle)
                // Two decimals, so computedPrice 4.5 gives "4.50" (the separator follows the
                // default locale) followed by the restaurant's currency.
                tvSalePrice.text = "${String.format("%.2f", meal.computedPrice)}${restaurant.currency}"
                tvBadge.text = meal.badge
                flBadge.setBackgroundResource(R.drawable.badge_container)
            }
        } else {
            flBadge.visibility = View.GONE
            flSalePrice.visibility = View.GONE
        }
    }

    // Runs configure again with the dialog's own meal, which also resets the timer.
    fun reload() {
        configure(mealDataModel)
    }

    fun invalidateTimer() {
        timer?.stop()
        timer = null
    }

    // Creates the timer on first use and returns the cached one afterwards, until invalidateTimer
    // clears it.
    fun timer() : TimerExecutor? {
        if (timer == null)
            timer = TimerExecutor({
                Log.d("HappyHour", "Tick")

                val m = mealDataModel

                // Once the view is gone, the timer stops itself instead of touching a null view.
                if (tvBadge != null) {
                    val time = m.happyHourTimeLeft()
                    // post runs the view update on the UI thread.
                    tvBadge.post {
                        // An empty time means happy hour is over, so configure redraws the prices,
                        // and its invalidateTimer call stops this timer.
                        if (time.isEmpty())
                            configure(m)
                        else
                            tvBadge.text = tvBadge.context.getString(
                                R.string.happy_hours_badge,
                                m.meal.happyHoursDiscount(),
                                time
                            )
                    }
                } else {
                    invalidateTimer()
                }
            }, 1000)

        return timer
    }
}
