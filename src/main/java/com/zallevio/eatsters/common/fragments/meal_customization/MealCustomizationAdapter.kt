/*
 * Shows one meal's customization screen as a single RecyclerView list: it turns each MCData entry
 * into a header, variant, side dish, note, action or related-meals row. Each bound row gets a weak
 * reference back to this adapter. The adapter passes every row callback on to its
 * MealCustomizationAdapterDelegate, which it also holds weakly. If that delegate has been
 * garbage-collected, row events are dropped without error. Row types are enum ordinals, so
 * getItemViewType, resurceId and holder must all map the same ordinals to the same row kinds.
 */
package com.zallevio.eatsters.common.fragments.meal_customization

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.meal_customization.RelatedMealCellDelegate
import com.zallevio.eatsters.common.adapter.nearby.data.MealDataModel
import com.zallevio.eatsters.common.fragments.meal_customization.cells.AddNoteCell
import com.zallevio.eatsters.common.fragments.meal_customization.cells.AddNoteCellDelegate
import com.zallevio.eatsters.common.fragments.meal_customization.cells.MealCustomizationActionCell
import com.zallevio.eatsters.common.fragments.meal_customization.cells.MealCustomizationSectionHeader
import com.zallevio.eatsters.common.fragments.meal_customization.cells.MealVariantCell
import com.zallevio.eatsters.common.fragments.meal_customization.cells.MealVariantCellDelegate
import com.zallevio.eatsters.common.fragments.meal_customization.cells.RelatedMealsCollectionCell
import com.zallevio.eatsters.common.fragments.meal_customization.cells.SideDishCell
import com.zallevio.eatsters.common.fragments.meal_customization.cells.SideDishCellDelegate
import com.zallevio.eatsters.common.model.Meal
import com.zallevio.eatsters.common.model.SideDish
import com.zallevio.eatsters.common.model.SideDishCategory
import com.zallevio.eatsters.common.util.view.resToPx
import com.zallevio.eatsters.common.util.view.toColorInt
import com.zallevio.eatsters.common.view.MealSectionHeaderBGView
import com.zallevio.eatsters.common.view.MealSectionHeaderPainter

import java.lang.ref.WeakReference

/**
 * Acts as the adapter and as the delegate of every row kind. Rows talk only to this object, and
 * this object talks only to the screen-level delegate.
 */
class MealCustomizationAdapter(
        var model: MealCustomizationModel,
        delegate: MealCustomizationAdapterDelegate?) : RecyclerView.Adapter<ViewHolder>(),
        MealVariantCellDelegate,
        RelatedMealCellDelegate,
        AddNoteCellDelegate,
        SideDishCellDelegate {

    /**
     * The list is read from model once, at construction. Assigning a new model later does not
     * change what is shown, so the fragment builds a new adapter each time the list changes.
     */
    val items: List<MCData> = model.items
    /**
     * Held weakly so the adapter, which the RecyclerView keeps, does not keep the delegate alive.
     */
    var delegate: WeakReference<MealCustomizationAdapterDelegate>? = delegate?.let { WeakReference(it) }

    /**
     * Is null when no delegate was given or it has been collected. Every forwarding call below
     * goes through it with ?. so such calls do nothing.
     */
    val _delegate : MealCustomizationAdapterDelegate?
        get () = delegate?.get()

    override fun getItemCount(): Int = items.size

    enum class CellType {
        HEADER,
        VARIANT,
        SIDE_DISH,
        RELATED_MEALS,
        ACTIONS,
        ADD_NOTE
    }

    /**
     * Anything that is not one of the five data classes maps to HEADER, including HeaderData and a
     * position out of range (getOrNull gives null). Example: a NoteData at position 7 gives
     * ADD_NOTE.ordinal.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items.getOrNull(position)
        return when {
            item is MCData.SideDishData -> CellType.SIDE_DISH.ordinal

            item is MCData.VariantData ->
                CellType.VARIANT.ordinal

            item is MCData.RelatedMealsData ->
                CellType.RELATED_MEALS.ordinal

            item is MCData.NoteData ->
                CellType.ADD_NOTE.ordinal

            item is MCData.ActionData ->
                CellType.ACTIONS.ordinal

            else -> CellType.HEADER.ordinal
        }
    }

    fun getItem(position: Int): MCData? = items.getOrNull(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(resurceId(viewType), parent, false)
        return holder(view, viewType)
    }

    /**
     * Each branch re-checks the item's class with as?. If the holder and the item disagree, the
     * row is left unbound and nothing throws.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (holder) {
            is MealCustomizationSectionHeader -> {
                val itemData = getItem(position) as? MCData.HeaderData
                if (itemData != null) {
                    holder.configure(itemData)
                    // Runs on every bind because recycled header holders keep their old container
                    // contents.
                    setCustomBg(holder.bgContainer)
                }
            }

            is SideDishCell -> {
                val itemData = getItem(position) as? MCData.SideDishData
                if (itemData != null) {
                    holder.configure(itemData)
                    // The holder keeps a weak reference back to the adapter, so it does not hold
                    // the adapter strongly.
                    holder.delegate = WeakReference(this)
                    holder.updatePosition(itemData.position)
                }
            }

            is MealVariantCell -> {
                val itemData = getItem(position) as? MCData.VariantData
                if (itemData != null) {
                    holder.delegate = WeakReference(this)
                    holder.configure(itemData.model)
                    holder.updatePosition(itemData.position)
                }
            }

            is RelatedMealsCollectionCell -> {
                val itemData = getItem(position) as? MCData.RelatedMealsData
                if (itemData != null) {
                    holder.delegate = WeakReference(this)
                    holder.configure(itemData)
                }
            }

            is MealCustomizationActionCell -> {
                // The listeners are set again on every bind and read _delegate when clicked, so
                // they always reach the current delegate.
                holder.duplicateBtn.setOnClickListener { _delegate?.duplicateMeal() }
                holder.removeBtn.setOnClickListener { _delegate?.removeMeal() }
            }

            is AddNoteCell -> {
                val itemData = getItem(position) as? MCData.NoteData
                if (itemData != null) {
                    holder.configure(itemData)
                    holder.delegate = WeakReference(this)
                }
            }
        }
    }

    /**
     * Replaces the header container's contents with a freshly painted background view.
     * removeAllViews stops backgrounds from piling up when a holder is rebound. clipToPadding =
     * false lets the child draw into the container's padding. The view's height and the painter's
     * height both come from meal_header_height.
     */
    private fun setCustomBg(headerBgContainer: FrameLayout) {
        val ctx: Context = headerBgContainer.context
        headerBgContainer.removeAllViews()
        headerBgContainer.clipToPadding = false
        val bgPainter = MealSectionHeaderPainter(
                R.color.white.toColorInt(ctx),
                R.dimen.arrow_right_offset.resToPx(ctx),
                R.dimen.meal_header_height.resToPx(ctx),
                R.dimen.arrow_width.resToPx(ctx),
                R.dimen.arrow_height.resToPx(ctx))
        headerBgContainer.addView(
                MealSectionHeaderBGView(ctx, FrameLayout.LayoutParams.MATCH_PARENT,
                        R.dimen.meal_header_height.resToPx(ctx).toInt(), bgPainter))
    }

    /**
     * Has to list the same ordinals as holder; a type present in one and absent from the other
     * would pair a layout with the wrong holder class.
     */
    @LayoutRes
    private fun resurceId(viewType: Int) =
            when (viewType) {
                CellType.SIDE_DISH.ordinal -> R.layout.item_meal_side_dish
                CellType.VARIANT.ordinal -> R.layout.item_meal_variant
                CellType.RELATED_MEALS.ordinal -> R.layout.item_related_meals_collection
                CellType.ACTIONS.ordinal -> R.layout.item_meal_action_cell
                CellType.ADD_NOTE.ordinal -> R.layout.item_meal_add_note_cell
                else -> R.layout.item_meal_customization_section_header
            }

    @Suppress("IMPLICIT_CAST_TO_ANY")
    private fun holder(view: View, viewType: Int): ViewHolder =
            when (viewType) {
                CellType.SIDE_DISH.ordinal -> SideDishCell(view)
                CellType.VARIANT.ordinal -> MealVariantCell(view)
                CellType.RELATED_MEALS.ordinal -> RelatedMealsCollectionCell(view)
                CellType.ACTIONS.ordinal -> MealCustomizationActionCell(view)
                CellType.ADD_NOTE.ordinal -> AddNoteCell(view)
                else -> MealCustomizationSectionHeader(view)
            }

    /**
     * Each override from here on passes the row event to the delegate unchanged.
     */
    override fun showMealDetails(model: MealDataModel) {
        _delegate?.showMealDetails(model)
    }

    override fun selectMeal(meal: Meal) {
        _delegate?.selectMeal(meal)
    }

    override fun addMeal(meal: Meal) {
        _delegate?.addMeal(meal)
    }

    override fun noteTextChanged(note: String?) {
        _delegate?.noteTextChanged(note)
    }

    /**
     * Rebinds every row after the delegate has handled the added portion; removePortion does not
     * trigger a rebind.
     */
    override fun addPortion(sideDish: SideDish) {
        _delegate?.addPortion(sideDish)
        notifyDataSetChanged()
    }

    override fun removePortion(sideDish: SideDish) {
        _delegate?.removePortion(sideDish)
    }

    override fun showMaxItemSelectedMsg(category: SideDishCategory) {
        _delegate?.showMaxItemSelectedMsg(category)
    }
}
