/*
 * The four availability states a restaurant can show, each mapped to a label and a color.
 */
package com.zallevio.eatsters.common.view

enum class RestaurantState{
    OPENED, BUSY, CLOSED, CLOSING_SOON
}
