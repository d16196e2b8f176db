/*
 * Binds one MealDataModel to a meal row, showing either a "show details" placeholder or the full
 * meal with prices, a discount badge, an image and portion controls. configure is the single entry
 * point: it stops any running countdown, stores the model, fills the views and wires listeners.
 * The listeners either call the weakly held delegate, or change the model and call reload, which
 * runs configure again. During an active happy hour a TimerExecutor refreshes the badge countdown
 * and rebinds the cell once no time is left; prepareForReuse stops that timer before the cell is
 * reused.
 */
package com.zallevio.eatsters.common.adapter.nearby.cells

import android.text.Spannable
import android.text.style.StrikethroughSpan
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.PlainTableCell
import com.zallevio.eatsters.common.adapter.nearby.MealCellDelegate
import com.zallevio.eatsters.common.adapter.nearby.data.MealDataModel
import com.zallevio.eatsters.common.adapter.restaurant_details.data.happyHourTimeLeft
import com.zallevio.eatsters.common.adapter.restaurant_details.data.happyHoursDiscount
import com.zallevio.eatsters.common.util.TimerExecutor
import com.zallevio.eatsters.common.util.contextIfValid
import com.makeramen.roundedimageview.RoundedImageView

import java.lang.ref.WeakReference

class RestaurantMealCell : PlainTableCell<MealDataModel> {

    /**
     * One span object per cell, set again on the freshly assigned price text on each discounted
     * configure.
     */
    private val STRIKE_THROUGH_SPAN = StrikethroughSpan();

    /**
     * Held weakly so the cell does not keep the delegate alive; once it is collected, get_delegate
     * returns null and every delegate call in the listeners is skipped.
     */
    var delegate: WeakReference<MealCellDelegate>? = null

    var model: MealDataModel? = null
    /**
     * Created lazily by timer() only in the happy-hour branch, and cleared by invalidateTimer.
     */
    var timer: TimerExecutor? = null

    var title: TextView
    var rootView: RelativeLayout
    var ingredients: TextView
    var price: TextView
    var flPrice: FrameLayout
    var salePrice: TextView

    var flSalePrice: FrameLayout
    var flBadge: FrameLayout
    var badge: TextView
    var image: RoundedImageView
    var check: CheckBox
    var selectionOverLay: RelativeLayout
    var portionCountLabel: TextView
    var addPortionButton: ImageButton
    var removePortionButton: ImageButton

    // Show details mode
    var showDetailsContainer : RelativeLayout
    var showDetailsButton: ImageButton

    /**
     * Every lookup feeds a non-null property, so each id must exist in the inflated layout.
     */
    constructor(view: View) : super(view) {
        title = view.findViewById(R.id.tvMealName)
        rootView = view.findViewById(R.id.rootContainer)
        showDetailsContainer = view.findViewById(R.id.showDetailsContainer)
        showDetailsButton = view.findViewById(R.id.showDetailsButton)
        ingredients = view.findViewById(R.id.tvMealIngredients)
        price = view.findViewById(R.id.tvPrice)
        flPrice = view.findViewById(R.id.flPrice)
        salePrice = view.findViewById(R.id.tvSalePrice)
        flSalePrice = view.findViewById(R.id.flSalePrice)
        flBadge = view.findViewById(R.id.flBadge)
        badge = view.findViewById(R.id.tvBadge)
        image = view.findViewById(R.id.ivItemMenu)
        check = view.findViewById(R.id.cbMealCheck)
        selectionOverLay = view.findViewById(R.id.selectionOverlay)
        portionCountLabel = view.findViewById(R.id.portionCountLabel)
        addPortionButton = view.findViewById(R.id.addPortionButton)
        removePortionButton = view.findViewById(R.id.removePortionButton)
    }

    fun get_delegate(): MealCellDelegate? {
        return delegate?.get()
    }

    /**
     * A null value is still wrapped, so delegate becomes a non-null reference whose get() returns
     * null.
     */
    fun set_delegate(value: MealCellDelegate?) {
        delegate = WeakReference(value)
    }

    override fun configure(item: MealDataModel) {
        // If it's already showing something invalidate it
        invalidateTimer()

        model = item

        // Details mode returns early and clears only title and ingredients; price, image, overlay
        // and earlier listeners keep whatever the last meal binding set.
        if (item.isShowDetails) {
            configureShowDetailsMode()
            return
        } else {
            // Hidden explicitly because a recycled cell may have been in details mode before.
            this.showDetailsContainer.visibility = View.GONE
        }

        val meal = item.meal
        val restaurant = item.restaurant

        val context = title.context

        this.title.text = meal.name
        this.price.setText(item.originalPrice(), TextView.BufferType.SPANNABLE);
        ingredients.text = meal.ingredients

        this.ingredients.setOnClickListener {
            model?.let {
                get_delegate()?.showMealDetails(it)
            }
        }

        // The image is loaded only when contextIfValid yields a context, and "https:" is prefixed,
        // so pictureURL must be a scheme-relative path starting with "//".
        this@RestaurantMealCell.image.contextIfValid()?.let {
            Glide.with(it)
                .load("https:" + meal.pictureURL)
                .placeholder(R.drawable.ic_meal_placeholder)
                .apply(RequestOptions.centerCropTransform())
                .into(this@RestaurantMealCell.image)
        }

        if (item.isSelected) {
            selectionOverLay.visibility = View.VISIBLE
            // For example, 1 portion shows the delete icon and 3 show the minus icon; when
            // canAddMore is false the add button is disabled and drawn at half opacity.
            val (portions, canAddMore) = item.portionsCountState()
            portionCountLabel.text = portions.toString()
            if (portions > 1) {
                removePortionButton.setImageResource(R.drawable.ic_minus_portion)
            } else {
                removePortionButton.setImageResource(R.drawable.ic_delete_portion)
            }
            addPortionButton.isEnabled = canAddMore
            addPortionButton.alpha = if (canAddMore) 1.0f else 0.5f
        } else {
            selectionOverLay.visibility = View.GONE
        }

        if (item.hasSomeDiscount()) {
            // The text is set again as SPANNABLE so the cast below succeeds; the strikethrough
            // then covers the whole original price.
            price.setText(item.originalPrice(), TextView.BufferType.SPANNABLE)


            val length = price.text.length
            val spannable = price.text as Spannable
            spannable.setSpan(STRIKE_THROUGH_SPAN, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


            flBadge.visibility = View.VISIBLE
            flSalePrice.visibility = View.VISIBLE

            // Only one pricing style is shown, checked in order: leftover, then happy hour, then
            // the bundle price.
            if (item.hasActiveLeftOver()) {
                flSalePrice.setBackgroundResource(R.drawable.price_rectangle_leftover);
                this.salePrice.setText(item.leftOverPrice())
                this.badge.text = context.getString(R.string.leftovers_badge, item.getNumberOfPercentFromSale(meal.originalPrice, meal.leftoverPrice), meal.leftoverPortions)
                flBadge.setBackgroundResource(R.drawable.badge_container_leftover);
            } else if (item.hasActiveHappyHour()) {
                flSalePrice.setBackgroundResource(R.drawable.price_rectangle_happy_hour);
                this.salePrice.setText(item.happyHourPrice())
                this.badge.text = context.getString(R.string.happy_hours_badge, meal.happyHoursDiscount(), meal.happyHourTimeLeft())
                flBadge.setBackgroundResource(R.drawable.badge_container_happy_hour);

                // configure already cleared the old timer, so this builds and starts a fresh one
                // for each happy-hour binding.
                this.timer()?.start()
            } else {
                flSalePrice.setBackgroundResource(R.drawable.price_rectangle_bundle);
                // Formatted with the default locale; for example 12.5 becomes "12.50" followed by
                // the restaurant currency.
                this.salePrice.text = String.format("%.2f", meal.computedPrice) + restaurant.currency
                this.badge.text = meal.badge
                flBadge.setBackgroundResource(R.drawable.badge_container);
            }
        } else {
            this.flBadge.visibility = View.GONE
            this.flSalePrice.visibility = View.GONE
        }


        image.setOnClickListener {
            // Taps on the image select the meal only while the restaurant is both active and open;
            // otherwise they are ignored.
            if(restaurant.isActive && restaurant.isOpen) {
                model?.let {
                    get_delegate()?.selectMeal(it)
                }
            }
        }

        // The model is read at click time, so the click acts on the current binding, and reload
        // re-renders the portion count and buttons.
        addPortionButton.setOnClickListener {
            model?.addPortion()
            this.reload()
        }

        removePortionButton.setOnClickListener {
            model?.removePortion()
            this.reload()
        }

        image.setOnLongClickListener {
            model?.let {
                get_delegate()?.showMealDetails(it)
            }

            // Returning false reports the long click as not consumed.
            false
        }
    }

    /**
     * Does nothing when no model has been bound.
     */
    fun reload() {
        model?.let {
            configure(it)
        }
    }

    /**
     * Stops and then drops the timer so the next timer() call creates a new one.
     */
    fun invalidateTimer() {
        this.timer?.stop()
        this.timer = null
    }

    fun timer(): TimerExecutor? {
        if (this.timer == null) {
            // Each tick reads the current model; if it is gone or invalidated, or itemView is
            // null, the timer stops itself.
            this.timer = TimerExecutor({
                Log.d("HappyHour", "Tick")
                val model = this.model
                if (model != null && !model.invalidated && itemView != null) {
                    val timeLeft = model.happyHourTimeLeft()
                    // timeLeft is computed in the tick and view changes are posted through badge.
                    // An empty string means the happy hour is over, so configure rebuilds the
                    // cell, replaces this timer and picks another pricing branch.
                    badge.post(Runnable {
                        if (timeLeft.length == 0) {
                            this.configure(model);
                        } else {
                            this.badge.text = this.badge.context.getString(
                                R.string.happy_hours_badge,
                                model.meal.happyHoursDiscount(),
                                timeLeft
                            )
                        }

                    })
                } else {
                    this.invalidateTimer()
                }

            }, 1000)
        }

        return timer
    }

    /**
     * Both the container and its button lead to showDetailsTapped.
     */
    private fun configureShowDetailsMode() {
        this.ingredients.text = ""
        this.title.text = ""

        this.showDetailsContainer.visibility = View.VISIBLE

        showDetailsContainer.setOnClickListener {
            showDetailsTapped()
        }

        showDetailsButton.setOnClickListener {
            showDetailsTapped()
        }
    }

    /**
     * Passes the current model to showRestaurantDetails; nothing happens without a model or a live
     * delegate.
     */
    private fun showDetailsTapped() {
        model?.let {
            get_delegate()?.showRestaurantDetails(it)
        }
    }

    /**
     * Stops any countdown left from the previous binding before the cell is reused.
     */
    fun prepareForReuse() {
        this.invalidateTimer()
    }

}
