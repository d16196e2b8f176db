package com.zallevio.eatsters.common.fragments.meal_customization

import com.zallevio.eatsters.common.fragments.meal_customization.cells.Position

/**
 * Gives a cell's place in the list for styling. For size 3, indexes 0, 1 and 2 give TOP, MIDDLE
 * and BOTTOM. A single item is TOP_BOTTOM, and an empty list or out-of-range index gives MIDDLE.
 */
fun List<*>.positionOf(index: Int): Position = when {
    isEmpty() -> Position.MIDDLE
    size == 1 -> Position.TOP_BOTTOM
    index == 0 -> Position.TOP
    index == size - 1 -> Position.BOTTOM
    else -> Position.MIDDLE
}
