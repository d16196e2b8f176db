/*
 * Binds an OrderTabDataModel to one tab's name, price, optional image and optional circular
 * progress. configure either shows the add-more label or fills in the meal fields. Both paths end
 * by applying the selection styling through updateSelectedState.
 */
package com.zallevio.eatsters.common.activities.meal_customization.order_tabs

import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.PlainTableCell
import com.zallevio.eatsters.common.util.loadMealImage
import com.mikhaellopez.circularprogressbar.CircularProgressBar

class OrderTabCell(view: View) : PlainTableCell<OrderTabDataModel>(view) {
    val mealNameLabel: TextView = view.findViewById(R.id.mealNameLabel)
    val priceLabel: TextView = view.findViewById(R.id.priceLabel)
    /**
     * These two views are nullable, and every use goes through safe calls, so a layout without
     * them still binds.
     */
    val mealImageView: ImageView? = view.findViewById(R.id.mealImage)
    val progress: CircularProgressBar? = view.findViewById(R.id.circularProgressBar)


    override fun configure(item: OrderTabDataModel) {
        if (item.isAddMoreItem) {
            configureAddMoreCel()
            updateSelectedState(item.selected)
            // Returns early, so the add-more tab skips every meal field and the price label is
            // never set for it.
            return
        }

        mealNameLabel.text = item.mealName()
        priceLabel.text = item.price()
        // Shows progress only for meals marked as shown. Otherwise it resets the bar to 0 so that
        // a recycled holder does not keep the previous tab's value.
        if (item.wasShowed()) {
            progress?.progress = item.orderProgress()
        } else {
            progress?.progress = 0f
        }
        mealImageView?.loadMealImage(item.mealImageUrl())
        updateSelectedState(item.selected)
    }

    fun updateSelectedState(selected: Boolean) {
        mealNameLabel.isSelected = selected
        priceLabel.isSelected = selected

        if (selected) {
            mealNameLabel.alpha = 1f
            priceLabel.alpha = 1f
            mealImageView?.alpha = 1f
            progress?.alpha = 1f
            mealNameLabel.setTypeface(Typeface.DEFAULT_BOLD)
        } else {
            // Unselected tabs are dimmed to 40% opacity and their name loses the bold typeface.
            mealNameLabel.alpha = 0.4f
            priceLabel.alpha = 0.4f
            mealImageView?.alpha = 0.4f
            progress?.alpha = 0.4f
            mealNameLabel.setTypeface(Typeface.DEFAULT)
        }
    }

    fun configureAddMoreCel() {
        mealNameLabel.text = mealNameLabel.context.getString(R.string.tab_add_more)
    }
}
