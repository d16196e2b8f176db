/*
 * Maps each meal to its selected variant, keeping list order and size.
 */
package com.zallevio.eatsters.common.helpers

import com.zallevio.eatsters.common.model.Meal

object OrderHelper {
    fun getVariants(meals: List<Meal>): List<Meal?> = meals.map { it.getSelectedVariant() }
}
