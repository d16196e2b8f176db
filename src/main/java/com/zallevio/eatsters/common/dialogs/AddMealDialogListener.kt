/*
 * The add-meal dialog calls this with its meal when the add button is pressed.
 */
package com.zallevio.eatsters.common.dialogs

import com.zallevio.eatsters.common.adapter.nearby.data.MealDataModel

interface AddMealDialogListener {
    fun addMealToBasket(mealDataModel: MealDataModel)
}
