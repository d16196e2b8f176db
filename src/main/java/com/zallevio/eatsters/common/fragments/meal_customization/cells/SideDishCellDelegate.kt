/*
 * Callbacks a side dish cell makes when a portion is added or removed, or when a category limit is
 * reached.
 */
package com.zallevio.eatsters.common.fragments.meal_customization.cells

import com.zallevio.eatsters.common.model.SideDish
import com.zallevio.eatsters.common.model.SideDishCategory

interface SideDishCellDelegate{

    fun addPortion(sideDish: SideDish)
    fun removePortion(sideDish: SideDish)
    fun showMaxItemSelectedMsg(category: SideDishCategory)
}
