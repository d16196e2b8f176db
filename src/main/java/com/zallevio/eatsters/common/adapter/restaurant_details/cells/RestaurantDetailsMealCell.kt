/*
 * Binds one meal row of the restaurant-details list. configure stores the model, fills the labels
 * and image, then switches between a selected and an unselected layout. Selected rows show the
 * portion stepper and a border coloured by style, and hide the discount badge. Unselected rows
 * hide the stepper and show either the plain price or the discount badge. The add and remove
 * buttons change the model and then call reload, which reruns configure on the same model.
 */
package com.zallevio.eatsters.common.adapter.restaurant_details.cells

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.nearby.MealCellDelegate
import com.zallevio.eatsters.common.adapter.nearby.data.MealDataModel
import com.zallevio.eatsters.common.adapter.restaurant_details.BaseCell
import com.makeramen.roundedimageview.RoundedImageView
import java.lang.ref.WeakReference

class RestaurantDetailsMealCell(view: View) : BaseCell(view) {
    //Views
    var title: TextView = view.findViewById(R.id.mealNameLabel)
    var ingredients: TextView = view.findViewById(R.id.ingredientsLabel)
    var price: TextView = view.findViewById(R.id.priceLabel)
    var image: RoundedImageView = view.findViewById(R.id.mealImage)

    var addRemovePortionsContainer: LinearLayout = view.findViewById(R.id.addRemovePortionsContainer)
    var selectionBorderView: View = view.findViewById(R.id.selectionBorderView)

    var portionCountLabel: TextView = view.findViewById(R.id.portionsCountLabel)
    var weightLabel: TextView = view.findViewById(R.id.weightLabel)
    var addPortionButton: ImageButton = view.findViewById(R.id.addPortionButton)
    var removePortionButton: ImageButton = view.findViewById(R.id.removePortionButton)

    /**
     * Held through a WeakReference so the cell does not keep the delegate alive. set_delegate
     * wraps even a null value, and get_delegate returns null if no delegate was set or it has been
     * collected.
     */
    var delegate: WeakReference<MealCellDelegate>? = null
    fun get_delegate(): MealCellDelegate? {
        return delegate?.get()
    }
    fun set_delegate(value: MealCellDelegate?) {
        delegate = WeakReference(value)
    }

    //Data
    var model: MealDataModel? = null
    /**
     * Built from the same root view, so it finds the discount views inside this cell.
     */
    var discountViewHolder = DiscountViewHolder(view)

    fun configure(item: MealDataModel) {
        model = item
        val meal = item.meal
        val restaurant = item.restaurant

        val context = title.context
        title.text = meal.name
        price.setText(item.computedPrice(), TextView.BufferType.SPANNABLE)
        ingredients.text = meal.ingredients
        // The weight gets a gram suffix, so a weight of 250 shows as "250g".
        weightLabel.text = "${meal.weight}g"

        // The URL is built by prefixing "https:" to pictureURL, so a value starting with "//"
        // becomes a full https URL.
        Glide.with(context).load("https:" + meal.pictureURL)
                .placeholder(R.drawable.ic_meal_placeholder)
                .apply(RequestOptions.centerCropTransform())
                .into(image)

        configureState()

        // The listeners are reassigned on every configure, including each reload, replacing the
        // previous ones. A tap selects the meal only when the restaurant is both active and open.
        itemView.setOnClickListener {
            if (restaurant.isActive && restaurant.isOpen) {
                model?.let {
                    get_delegate()?.selectMeal(it)
                }
            }
        }

        addPortionButton.setOnClickListener {
            // The model is changed first, then reload rebinds the whole cell so the count, icons
            // and enabled state match.
            model?.addPortion()
            reload()
        }
        removePortionButton.setOnClickListener {
            model?.removePortion()
            reload()
        }

        itemView.setOnLongClickListener {
            model?.let {
                get_delegate()?.showMealDetails(it)
            }
            // Returning false leaves the long press unconsumed.
            return@setOnLongClickListener false
        }

    }

    fun configureState() {
        model?.let {
            if (it.isSelected) {
                configureSelectedState()
            } else {
                configureUnSelectedState()
            }
        }
    }

    /**
     * Writes straight to the badge's info label without rebinding, so only the shown time changes.
     */
    fun updateHappyHourText(timeLeft: String) {
        discountViewHolder.infoLabel.setText(timeLeft)
    }

    private fun configureSelectedState() {
        showPortionsControl()
        configurePortionsControlState()
        // The badge is hidden while the row is selected, and the border colour below shows the
        // style instead.
        discountViewHolder.hide()
        price.visibility = View.VISIBLE
        model?.let {
            when(it.style) {
                MealDataModel.Style.REGULAR -> selectionBorderView.setBackgroundResource(R.drawable.regular_meal_selection)
                MealDataModel.Style.LEFT_OVER -> selectionBorderView.setBackgroundResource(R.drawable.leftover_meal_selection)
                MealDataModel.Style.HAPPY_HOUR -> selectionBorderView.setBackgroundResource(R.drawable.happy_hour_meal_selection)
            }
        }

    }
    private fun configureUnSelectedState() {
        hidePortionsControl()
        model?.let {
            when (it.style) {
                MealDataModel.Style.REGULAR -> {
                    discountViewHolder.hide()
                    price.visibility = View.VISIBLE
                }
                else -> {
                    price.visibility = View.GONE
                    discountViewHolder.show()
                    discountViewHolder.configure(it)
                }
            }
        }

    }

    private fun hidePortionsControl() {
        // INVISIBLE combined with a zero height collapses the stepper row, and showPortionsControl
        // restores WRAP_CONTENT.
        addRemovePortionsContainer.visibility = View.INVISIBLE
        selectionBorderView.visibility = View.GONE
        addRemovePortionsContainer.layoutParams.height = 0
    }

    private fun showPortionsControl() {
        addRemovePortionsContainer.visibility = View.VISIBLE
        selectionBorderView.visibility = View.VISIBLE
        addRemovePortionsContainer.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    private fun configurePortionsControlState() {

        model?.let {
            // Yields the portion count and whether adding is allowed. A count of 1 shows the
            // delete icon, while a count of 2 shows the minus icon.
            val (count, incEnabled) = it.portionsCountState()

            portionCountLabel.text = count.toString()
            if (count > 1) {
                removePortionButton.setImageResource(R.drawable.ic_minus_portion)
            } else {
                removePortionButton.setImageResource(R.drawable.ic_delete_portion)
            }

            addPortionButton.isEnabled = incEnabled
            // A disabled add button is also dimmed to half opacity.
            addPortionButton.alpha = if (incEnabled) 1f else 0.5f
        }
    }

    fun reload() {
        model?.let {
            configure(it)
        }
    }

    override fun prepareForReuse() {
        super.prepareForReuse()
    }
}
