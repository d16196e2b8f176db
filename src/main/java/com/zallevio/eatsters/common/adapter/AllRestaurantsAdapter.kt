/*
 * Binds restaurants to item_all_restaurants_cell rows, building each AllRestaurantsCell with the
 * subscribe callback and distance flag given here. The items are copied into a new list, so later
 * changes to the caller's list don't reach the adapter.
 */
package com.zallevio.eatsters.common.adapter

import android.view.View
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.model.Restaurant
import java.lang.ref.WeakReference

class AllRestaurantsAdapter(items: List<Restaurant>, delegate: PlainTableDelegate<AllRestaurantsCell, Restaurant>,private val handleSubscribeAction: (restaurantId: Int, isSubscribed: Boolean) -> Unit, private val showDistance: Boolean = true)
    : PlainTableAdapter<AllRestaurantsCell, Restaurant>(ArrayList(items)) {

    init {
        // Held only weakly, so the caller must keep its own reference or clicks stop being
        // delivered.
        this.delegate = WeakReference(delegate)

    }

    override fun resourceId(viewType: Int): Int {
        return R.layout.item_all_restaurants_cell
    }

    override fun holder(view: View, viewType: Int): AllRestaurantsCell {
        return AllRestaurantsCell(view, handleSubscribeAction,showDistance)
    }


}
