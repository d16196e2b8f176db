/*
 * Callback that a related-meal cell calls when its image is tapped.
 */
package com.zallevio.eatsters.common.adapter.meal_customization

import com.zallevio.eatsters.common.model.Meal

interface RelatedMealCellDelegate {
    fun addMeal(meal: Meal)
}
