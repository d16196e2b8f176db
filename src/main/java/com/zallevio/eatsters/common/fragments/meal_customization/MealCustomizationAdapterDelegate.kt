/*
 * Declares what the screen that hosts the adapter must handle: all four row callback sets, plus
 * duplicating and removing the meal from the action row.
 */
package com.zallevio.eatsters.common.fragments.meal_customization

import com.zallevio.eatsters.common.adapter.meal_customization.RelatedMealCellDelegate
import com.zallevio.eatsters.common.fragments.meal_customization.cells.AddNoteCellDelegate
import com.zallevio.eatsters.common.fragments.meal_customization.cells.MealVariantCellDelegate
import com.zallevio.eatsters.common.fragments.meal_customization.cells.SideDishCellDelegate

interface MealCustomizationAdapterDelegate : MealVariantCellDelegate,
        RelatedMealCellDelegate,
        AddNoteCellDelegate,
        SideDishCellDelegate {

    fun duplicateMeal()

    fun removeMeal()
}
