/*
 * Binds MealDataModel items to RestaurantMealCell holders, each given the same weak delegate
 * reference and reset with prepareForReuse once recycled.
 */
package com.zallevio.eatsters.common.adapter.nearby

import android.view.View

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.PlainTableAdapter
import com.zallevio.eatsters.common.adapter.nearby.cells.RestaurantMealCell
import com.zallevio.eatsters.common.adapter.nearby.data.MealDataModel

import java.lang.ref.WeakReference

/**
 * Copies items into a new ArrayList, so later edits to the caller's list don't reach the adapter.
 */
class RestaurantMealsAdapter(items : List<MealDataModel>, delegate : MealCellDelegate) : PlainTableAdapter<RestaurantMealCell, MealDataModel>(ArrayList(items)){

    /**
     * Weak, so the adapter doesn't keep the delegate alive.
     */
    val cellDelegate : WeakReference<MealCellDelegate> = WeakReference(delegate)

    override fun holder(view: View, viewType: Int): RestaurantMealCell {
        return RestaurantMealCell(view).apply {
            this.delegate = cellDelegate
        }
    }

    override fun resourceId(viewType: Int): Int {
        return R.layout.item_menu_cell
    }

    override fun onViewRecycled(holder: RestaurantMealCell) {
        super.onViewRecycled(holder)
        holder.prepareForReuse()
    }

    /**
     * Only flags the models, and skips when items is null.
     */
    fun invalidate(){
        items?.forEach {
            it.invalidated = true
        }
    }
}
