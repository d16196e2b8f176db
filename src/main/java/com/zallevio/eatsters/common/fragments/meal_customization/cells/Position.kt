/*
 * A row's place in its group, which updatePosition turns into vertical padding.
 */
package com.zallevio.eatsters.common.fragments.meal_customization.cells

enum class Position{
    TOP,
    MIDDLE,
    BOTTOM,
    TOP_BOTTOM
}
