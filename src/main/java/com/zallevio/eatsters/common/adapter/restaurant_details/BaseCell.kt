/*
 * A ViewHolder with a reuse hook that does nothing unless overridden.
 */
package com.zallevio.eatsters.common.adapter.restaurant_details

import android.view.View

import androidx.recyclerview.widget.RecyclerView

open class BaseCell(view: View): RecyclerView.ViewHolder(view) {
    open fun prepareForReuse() {
    }
}
