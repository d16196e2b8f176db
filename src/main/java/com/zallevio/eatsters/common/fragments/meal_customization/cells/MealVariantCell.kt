/*
 * Binds one meal variant row: name, ingredients, price, a Glide-loaded image, and a border when
 * the meal is selected. configure stores the item in model, and the tap and long-press listeners
 * read model when they fire, so they act on whatever was bound last. A tap marks the meal selected
 * and tells the delegate, but only while the restaurant is active and open; a long press asks the
 * delegate to show details. updatePosition sets vertical padding from the row's place in its
 * group, and reload binds the stored model again.
 */
package com.zallevio.eatsters.common.fragments.meal_customization.cells

import android.os.Handler
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.PlainTableCell
import com.zallevio.eatsters.common.adapter.nearby.data.MealDataModel
import com.zallevio.eatsters.common.util.Dimens
import com.makeramen.roundedimageview.RoundedImageView

import java.lang.ref.WeakReference

class MealVariantCell(view: View) : PlainTableCell<MealDataModel>(view) {
    private val STRIKE_THROUGH_SPAN = StrikethroughSpan()
    var model: MealDataModel? = null
    var title: TextView
    var ingredients: TextView
    var price: TextView
    var image: RoundedImageView
    var selectionBorderView: View
    var delegate: WeakReference<MealVariantCellDelegate>? = null
    var handler: Handler? = null

    /**
     * Reads through the weak delegate. Setting it wraps the new value, so assigning null gives an
     * empty reference whose get returns null.
     */
    var _delegate: MealVariantCellDelegate?
        get() = delegate?.get()
        set(value) {
            delegate = WeakReference(value)
        }

    init {
        title = view.findViewById(R.id.mealNameLabel)
        ingredients = view.findViewById(R.id.ingredientsLabel)
        price = view.findViewById(R.id.priceLabel)
        image = view.findViewById(R.id.mealImage)
        selectionBorderView = view.findViewById(R.id.selectionBorderView)
    }

    override fun configure(item: MealDataModel) {

        model = item
        val meal = item.meal
        val restaurant = item.restaurant
        val ctx = title.context

        title.text = meal.name
        // The SPANNABLE buffer lets spans be added to the price text after it is set.
        price.setText(item.computedPrice(), TextView.BufferType.SPANNABLE)
        ingredients.text = meal.ingredients

        // The https scheme is put in front of pictureURL, so the stored URL is expected to lack
        // one; the placeholder shows until the image loads.
        Glide.with(ctx).load("https:" + meal.pictureURL).placeholder(R.drawable.ic_meal_placeholder).apply(RequestOptions.centerCropTransform())
                .into(image)

        // selection
        if (item.meal.isSelected) {
            selectionBorderView.visibility = View.VISIBLE
            selectionBorderView.setBackgroundResource(R.drawable.regular_meal_selection)
        } else {
            selectionBorderView.visibility = View.GONE
        }

        // action
        itemView.setOnClickListener {
            if (restaurant.isActive && restaurant.isOpen) {
                model?.apply {
                    // Only the meal's flag changes here; the border is redrawn when configure runs
                    // again, for example through reload.
                    this.meal.isSelected = true
                    _delegate?.selectMeal(this.meal)
                }
            }
        }

        // details
        itemView.setOnLongClickListener {
            model?.apply {
                _delegate?.showMealDetails(this)
            }
            // Consumed, so releasing the long press doesn't also select the meal.
            true
        }
    }

    fun updatePosition(position: Position) {
        val verticalPadding = Dimens.dpToPx(7)
        var bottomPadding = 0
        var topPadding = 0
        when (position) {
            Position.TOP -> topPadding = verticalPadding
            Position.BOTTOM -> bottomPadding = verticalPadding
            Position.TOP_BOTTOM -> {
                topPadding = verticalPadding
                bottomPadding = verticalPadding
            }
            Position.MIDDLE -> {
            }
        }
        // Both paddings are written on every call, so a recycled row drops the padding of its old
        // position; e.g. TOP gives 7 dp on top and 0 below, and horizontal padding is always set
        // to 0.
        itemView.setPadding(0, topPadding, 0, bottomPadding)
    }

    fun reload() {
        model?.apply {
            configure(this)
        }
    }
}
