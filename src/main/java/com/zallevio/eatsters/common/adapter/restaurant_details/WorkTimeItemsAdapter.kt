/*
 * Lists working-time items in a plain table. The same cell layout is inflated for every view type,
 * each view is wrapped in a WorkTimeItemCell, and the items are copied into a new ArrayList.
 */
package com.zallevio.eatsters.common.adapter.restaurant_details

import android.view.View

import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.PlainTableAdapter
import com.zallevio.eatsters.common.adapter.restaurant_details.cells.WorkTimeItemCell
import com.zallevio.eatsters.common.adapter.restaurant_details.data.WorkingTimeItem

class WorkTimeItemsAdapter(items: List<WorkingTimeItem>) :
    PlainTableAdapter<WorkTimeItemCell, WorkingTimeItem>(ArrayList(items)) {

    override fun resourceId(viewType: Int): Int = R.layout.item_work_time_item_cell

    override fun holder(view: View, viewType: Int): WorkTimeItemCell = WorkTimeItemCell(view)
}
