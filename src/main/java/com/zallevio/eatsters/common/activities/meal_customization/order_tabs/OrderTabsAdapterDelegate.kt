/*
 * Delegate whose default didSelect passes only the tapped position on to didSelectTabAt, so
 * implementers handle just the index.
 */
package com.zallevio.eatsters.common.activities.meal_customization.order_tabs

import com.zallevio.eatsters.common.adapter.PlainTableDelegate

interface OrderTabsAdapterDelegate : PlainTableDelegate<OrderTabCell, OrderTabDataModel> {
    override fun didSelect(cell: OrderTabCell, item: OrderTabDataModel, position: Int) = didSelectTabAt(position)
    fun didSelectTabAt(position: Int)
}
