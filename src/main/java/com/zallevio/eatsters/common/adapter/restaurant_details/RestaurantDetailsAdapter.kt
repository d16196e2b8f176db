/*
 * Shows meal models in a RecyclerView and keeps both the full list and a category-filtered list;
 * only the filtered one is displayed. After each filter or reload, hasHappyHour is recomputed from
 * the filtered list. Each bound cell reports back to this adapter as its MealCellDelegate, and the
 * adapter forwards those calls to a weakly held outer delegate.
 */
package com.zallevio.eatsters.common.adapter.restaurant_details

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.nearby.MealCellDelegate
import com.zallevio.eatsters.common.adapter.nearby.data.MealDataModel
import com.zallevio.eatsters.common.adapter.restaurant_details.cells.RestaurantDetailsMealCell

import java.lang.ref.WeakReference

class RestaurantDetailsAdapter(private var items: List<MealDataModel>, delegate: RestaurantDetailsAdapterDelegate?) :
    RecyclerView.Adapter<RestaurantDetailsMealCell>(), MealCellDelegate {

    /**
     * The weak reference keeps the adapter from holding its listener alive; once that listener is
     * collected, forwarded calls are dropped.
     */
    val cellDelegate: WeakReference<RestaurantDetailsAdapterDelegate> = WeakReference(delegate)

    var filteredItems: List<MealDataModel> = items

    var hasHappyHour = false

    init {
        updateHappyHourState()
    }

    override fun getItemCount() = filteredItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RestaurantDetailsMealCell {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_restaurant_details_meal_cell, parent, false)

        return RestaurantDetailsMealCell(view)
    }

    override fun onBindViewHolder(holder: RestaurantDetailsMealCell, position: Int) {
        // getOrNull leaves the holder untouched if the position is outside the filtered list.
        filteredItems.getOrNull(position)?.let {
            holder.configure(it)
            holder.delegate = WeakReference<MealCellDelegate>(this)
        }
    }


    override fun showMealDetails(model: MealDataModel) {
        cellDelegate.get()?.showMealDetails(model)
    }

    override fun selectMeal(model: MealDataModel) {
        cellDelegate.get()?.selectMeal(model)
    }

    fun reloadForCategory(category: Int) {
        // A category of -1 means no filter. Any other value keeps the meals whose category id
        // matches it.
        filteredItems = if (category == -1) {
            items
        } else {
            items.filter {
                it.meal.mealCategory.categoryId == category
            }
        }
        notifyDataSetChanged()
        updateHappyHourState()
    }

    /**
     * Reloading also clears any category filter, because filteredItems becomes the whole new list.
     */
    fun relodData(items: List<MealDataModel>) {
        this.items = items
        filteredItems = items
        updateHappyHourState()
        notifyDataSetChanged()
    }

    private fun updateHappyHourState() {
        // This uses each model's cached isHappyHour flag, not a fresh check of the meal.
        hasHappyHour = filteredItems.any { it.isHappyHour }
    }

    override fun onViewRecycled(holder: RestaurantDetailsMealCell) {
        super.onViewRecycled(holder)
        // This lets the cell clear its per-item state before it is bound to another model.
        holder.prepareForReuse()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Indexes point into the shown (filtered) list, so they are adapter positions.
     */
    fun getHappyHoursIndexes(): List<Pair<Int, MealDataModel>> =
        filteredItems.withIndex().filter { it.value.isHappyHour }.map { Pair(it.index, it.value) }
}
