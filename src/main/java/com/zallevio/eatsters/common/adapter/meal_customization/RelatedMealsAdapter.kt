/*
 * Feeds a list of meals into RelatedMealCell rows of a RecyclerView. Every row is bound with the
 * same currency and the same weakly held delegate.
 */
package com.zallevio.eatsters.common.adapter.meal_customization

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.model.Meal
import java.lang.ref.WeakReference

class RelatedMealsAdapter(items: List<Meal>, val currency: String, delegate: RelatedMealCellDelegate?) :
    RecyclerView.Adapter<RelatedMealCell>() {
    var items: List<Meal>
    /**
     * Created once and handed to every bound cell, so all cells share one reference. If the
     * delegate was null or has been collected, taps are ignored.
     */
    val cellDelegate: WeakReference<RelatedMealCellDelegate>

    init {
        this.items  = items
        this.cellDelegate = WeakReference<RelatedMealCellDelegate>(delegate)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RelatedMealCell {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_relatred_meal, parent, false)
        return RelatedMealCell(view)
    }

    override fun onBindViewHolder(holder: RelatedMealCell, position: Int) {
        // items is mutable, so getOrNull leaves an out-of-range holder unbound instead of
        // throwing.
        val item = this.items.getOrNull(position)
        item?.let {
            holder.configure(it, currency)
            // The delegate is set after configure, which works because the click listener looks it
            // up only when tapped.
            holder.delegate = cellDelegate
        }
    }

}
