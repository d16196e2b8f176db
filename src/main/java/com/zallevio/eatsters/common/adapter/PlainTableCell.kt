/*
 * Base view holder whose configure fills its views from one item on each bind.
 */
package com.zallevio.eatsters.common.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class PlainTableCell<D>(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun configure(item: D)
}
