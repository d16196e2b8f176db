/*
 * An open RecyclerView view holder with no members, for cells to extend.
 */
package com.zallevio.eatsters.common.fragments.meal_customization.cells

import android.view.View

import androidx.recyclerview.widget.RecyclerView

open class BaseCell(view: View) : RecyclerView.ViewHolder(view) {

}
