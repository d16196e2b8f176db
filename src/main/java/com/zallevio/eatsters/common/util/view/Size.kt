/*
 * Holds a float width and height as an immutable value with structural equality.
 */
package com.zallevio.eatsters.common.util.view

data class Size(
    val width: Float,
    val height: Float
)
