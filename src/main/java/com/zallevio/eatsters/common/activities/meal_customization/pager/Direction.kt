/*
 * Swipe settings for a pager: ALL permits every touch, NONE blocks them.
 */
package com.zallevio.eatsters.common.activities.meal_customization.pager

enum class Direction {
    ALL, NONE, RIGHT, LEFT, UP, DOWN
}
