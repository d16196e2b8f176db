/*
 * Callback receiving the 1 to 5 rating a StarView user taps.
 */
package com.zallevio.eatsters.common.view

interface StarViewListener {

    fun didSelectRating(rating: Int)
}
