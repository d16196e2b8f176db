/*
 * Hosts a nested list of related meals and passes on their add requests. Each configure builds a
 * fresh RelatedMealsAdapter from the row's items and currency, with this cell as the adapter's
 * delegate. addMeal forwards to the cell's own weakly held delegate, and the call is dropped if
 * that delegate is unset or cleared.
 */
package com.zallevio.eatsters.common.fragments.meal_customization.cells

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.PlainTableCell
import com.zallevio.eatsters.common.adapter.meal_customization.RelatedMealCellDelegate
import com.zallevio.eatsters.common.adapter.meal_customization.RelatedMealsAdapter
import com.zallevio.eatsters.common.fragments.meal_customization.MCData
import com.zallevio.eatsters.common.model.Meal

import java.lang.ref.WeakReference

class RelatedMealsCollectionCell(view: View) : PlainTableCell<MCData.RelatedMealsData>(view), RelatedMealCellDelegate {
    val list: RecyclerView = view.findViewById(R.id.rvRelatedMeals)
    var delegate: WeakReference<RelatedMealCellDelegate>? = null

    override fun configure(item: MCData.RelatedMealsData) {
        // A new adapter on each bind replaces whatever the recycled holder showed before.
        val adapter = RelatedMealsAdapter(item.items, item.currency, this)
        list.apply {
            this.adapter = adapter
        }
    }

    override fun addMeal(meal: Meal) {
        delegate?.get()?.addMeal(meal)
    }
}
