/*
 * Provides a sealed set of row models for a meal-customization list: headers, variants, side
 * dishes, related meals, a single action row and an editable note. Side-dish rows check their
 * category's limits.
 */
package com.zallevio.eatsters.common.fragments.meal_customization

import android.text.Spanned
import com.zallevio.eatsters.common.adapter.nearby.data.MealDataModel
import com.zallevio.eatsters.common.fragments.meal_customization.cells.Position
import com.zallevio.eatsters.common.model.Meal
import com.zallevio.eatsters.common.model.SideDish
import com.zallevio.eatsters.common.model.SideDishCategory

sealed class MCData {
    class HeaderData(val title: Spanned, val category: SideDishCategory? = null) : MCData()

    class VariantData(val model: MealDataModel, val position: Position) : MCData()

    class SideDishData(
        val sideDish: SideDish,
        val category: SideDishCategory,
        val currency: String,
        val position: Position
    ) : MCData() {

        fun canAddSideDishPortion(): Boolean {
            // A maxNumber of 0 means no limit; otherwise the active amounts are summed, so with a
            // max of 3 and amounts 1 and 2 the sum is 3 and this returns false.
            return if (category.maxNumber == 0) true
            else category.activeSideDishes().map { it.amount }.sum() < category.maxNumber
        }

        fun canHaveMultiplePortions(): Boolean {
            return category.isMultipleCategory()
        }
    }

    class RelatedMealsData(val items: List<Meal>, val currency: String) : MCData()
    object ActionData : MCData()
    class NoteData(var note: String?, val sectionNumber: Int) : MCData()
}
