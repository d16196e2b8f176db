/*
 * Callbacks for row actions. Only didSelect must be implemented; the others do nothing by default.
 */
package com.zallevio.eatsters.common.adapter

interface PlainTableDelegate<T : PlainTableCell<D>, D> {
    fun didSelect(cell: T, item: D, position: Int)
    fun longPressDidSelect(cell: T, item: D, position: Int) {}
    fun moveItem(from: Int, to: Int) {}
    fun deleteItem(position: Int) {}
}
