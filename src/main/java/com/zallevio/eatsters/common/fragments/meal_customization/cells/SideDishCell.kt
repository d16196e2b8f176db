/*
 * Binds one side dish option from the meal customization screen into a list row and lets the user
 * change its portion count. The configure method fills the labels and image, picks the selected or
 * unselected look from sideDish.amount, and attaches the click handlers. Add, remove and row taps
 * change the shared amount on the model, redraw the row through reload, and tell a weakly held
 * delegate. In a single-choice category, adding a portion resets the other side dishes to zero.
 */
package com.zallevio.eatsters.common.fragments.meal_customization.cells

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.restaurant_details.BaseCell
import com.zallevio.eatsters.common.adapter.restaurant_details.cells.DiscountViewHolder
import com.zallevio.eatsters.common.fragments.meal_customization.MCData
import com.zallevio.eatsters.common.util.Dimens
import com.makeramen.roundedimageview.RoundedImageView
import java.lang.ref.WeakReference

class SideDishCell(view: View):BaseCell(view){
    /**
     * Holds the row's current data. It is null until configure runs, and every handler returns
     * early while it is null.
     */
    var model:MCData.SideDishData? = null
    /**
     * Held weakly, so this cell does not keep the delegate alive. The _delegate getter then
     * returns null once the delegate has been collected.
     */
    var delegate: WeakReference<SideDishCellDelegate>? = null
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
    var discountViewHolder = DiscountViewHolder(view)
    var currency:String = ""
    var _delegate: SideDishCellDelegate?
        get() = delegate?.get()
        set(value){
            delegate = WeakReference(value)
        }

    /**
     * In the selected look the discount label is hidden and the plain price is shown instead.
     */
    private fun configureSelectedState() {
        //Add/remove portions
        showPortionsControl()
        configurePortionsControlState()

        //Discount label
        discountViewHolder.hide()
        price.visibility = View.VISIBLE

        selectionBorderView.setBackgroundResource(R.drawable.regular_meal_selection)
    }

    private fun configureUnSelectedState() {
        //remove portions counter
        hidePortionsControl()

        //Discount
        if (model != null) {
             discountViewHolder.hide()
            price.visibility = View.VISIBLE
        }
        addRemovePortionsContainer.layoutParams.height = 0
    }

    fun configure(item:MCData.SideDishData){
        model = item

        val itemData = item.sideDish
        currency = item.currency
        val context = title.context
        title.text = itemData.name
        price.text = context.getString(R.string.meal_price, itemData.price, currency)
        ingredients.text = itemData.ingredients

        // A weight of 250 shows as "250g". A null weight removes the label from the layout.
        if(itemData.weight == null)
            weightLabel.visibility = View.GONE
        else {
            weightLabel.text = "${itemData.weight}g"
            weightLabel.visibility = View.VISIBLE
        }

        // A null pictureUrl loads the placeholder drawable. Any other value is loaded with
        // "https:" prepended to it.
        Glide.with(context)
            .load(itemData.pictureUrl?.let{"https:$it"} ?: R.drawable.ic_meal_placeholder)
            .placeholder(R.drawable.ic_meal_placeholder)
            .apply(RequestOptions.centerCropTransform())
            .into(this.image)

        // Any amount above zero counts as selected, so amount is the only selection state.
        if(itemData.amount > 0) {
            configureSelectedState()
        } else {
            configureUnSelectedState()
        }

        // Listeners are attached again on every configure, and reload calls configure after each
        // change.
        addPortionButton.setOnClickListener {
            val mData = model ?: return@setOnClickListener
            // When the category limit is reached, the delegate only shows a message and the amount
            // stays unchanged.
            if(mData.canAddSideDishPortion()) addPortion()
            else _delegate?.showMaxItemSelectedMsg(mData.category)
        }

        removePortionButton.setOnClickListener {
            // Returns when model is null. An amount of zero is left as it is, so the count never
            // goes negative and the delegate is not called.
            val data = model.let { it?.sideDish ?: return@setOnClickListener }

            // Start new scroll count
            model?.category?.scrollTimesCount = 0

            if(data.amount > 0){
                data.amount -= 1
                reload()
                _delegate?.removePortion(data)
            }
        }

        // Tapping an empty row selects it. Single-choice categories add directly, while
        // multiple-choice ones go through the add button so the limit check applies. Tapping a
        // selected row removes a portion only when multiple portions are not allowed.
        itemView.setOnClickListener {
            val data = model?.sideDish
            if(data != null && data.amount == 0) {
                if(model?.category?.isMultipleCategory() != true) addPortion()
                else addPortionButton.performClick()
            } else if(model?.canHaveMultiplePortions() != true) removePortionButton.performClick()
        }
    }

    private fun addPortion(){
        val data = model ?: return
        data.sideDish.amount += 1

        // Start new scroll count
        model?.category?.scrollTimesCount = 0

        // The row is redrawn first, and the other dishes are zeroed before the delegate is told
        // about the new portion.
        reload()
        updateCategory()
        _delegate?.addPortion(data.sideDish)
    }

    private fun updateCategory(){
        val data = model ?: return
        if(!data.category.isMultipleCategory()) {
            //When data is singular, make sure amount of all other side dishes is set to 0
            data.category.activeSideDishes().forEach {
                if (it.id != data.sideDish.id) {
                    it.amount = 0
                }
            }
        }
    }

    /**
     * Default padding is 7dp at the top and bottom. For example, TOP gives padding (0, 7dp, 0, 0),
     * and any value other than the three named ones gives zero padding.
     */
    fun updatePosition(position:Position){
        var padTop = Dimens.dpToPx(7)
        var padBottom = Dimens.dpToPx(7)
        when(position){
            Position.TOP         -> padBottom = 0
            Position.BOTTOM      -> padTop = 0
            Position.TOP_BOTTOM  -> {}
            else -> {
                padTop = 0
                padBottom = 0
            }
        }
        itemView.setPadding(0,padTop, 0, padBottom)
    }

    private fun hidePortionsControl(){
        addRemovePortionsContainer.visibility = View.INVISIBLE
        selectionBorderView.visibility = View.GONE
        addRemovePortionsContainer.layoutParams.height = 0
    }

    private fun showPortionsControl(){
        // When multiple portions are not allowed, the counter collapses to zero height, but the
        // selection border still shows.
        if(model != null && model?.canHaveMultiplePortions() == true){
            addRemovePortionsContainer.visibility = View.VISIBLE
            addRemovePortionsContainer.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            addRemovePortionsContainer.visibility = View.INVISIBLE
            addRemovePortionsContainer.layoutParams.height = 0
        }
        selectionBorderView.visibility = View.VISIBLE
    }

    private fun configurePortionsControlState(){
        if(model != null){
            val count = model!!.sideDish.amount
            portionCountLabel.text = count.toString()

            // With a count of 2 the minus icon appears. With a count of 1 the delete icon appears,
            // since one more tap clears the selection.
            if(count > 1) removePortionButton.setImageResource(R.drawable.ic_minus_portion)
            else removePortionButton.setImageResource(R.drawable.ic_delete_portion)

            // At zero the add button is disabled and drawn at half opacity.
            addPortionButton.isEnabled = count > 0
            addPortionButton.alpha = if (count > 0) 1f else 0.5f
        }
    }

    fun reload(){
        val mModel = model ?: return
        configure(mModel)
    }
}
