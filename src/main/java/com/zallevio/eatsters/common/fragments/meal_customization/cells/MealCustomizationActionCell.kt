/*
 * Holds the duplicate and remove buttons of a meal customization row; nothing here sets their text
 * or listeners.
 */
package com.zallevio.eatsters.common.fragments.meal_customization.cells

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zallevio.eatsters.common.R

class MealCustomizationActionCell(view: View) : RecyclerView.ViewHolder(view) {
    val duplicateBtn: TextView = view.findViewById(R.id.tvDuplicateMeal)
    val removeBtn: TextView = view.findViewById(R.id.tvRemoveMeal)
}
