/*
 * A text view that shows a restaurant's availability as a localized label in a matching color.
 * Every instance starts in OPENED. init(restaurant) recomputes the state through restaurantState()
 * and reapplies the display. handleStateChange is the only place where the state is turned into
 * text and color, so a new RestaurantState value needs a branch there.
 */
package com.zallevio.eatsters.common.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.model.Restaurant
import com.zallevio.eatsters.common.model.restaurantState

class RestaurantStateTextView : AppCompatTextView {
    private var state: RestaurantState

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    constructor(
        context: Context,
        attributeSet: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attributeSet, defStyleAttr)

    /**
     * This runs after the super call of every constructor, so each instance shows the OPENED label
     * right away.
     */
    init {
        state = RestaurantState.OPENED
        handleStateChange()

    }

    /**
     * Call this once the restaurant is known; calling it again just replaces the shown state.
     */
    fun init(restaurant: Restaurant) {
        state = restaurant.restaurantState()
        handleStateChange()
    }

    private fun handleStateChange() {
        // CLOSED and BUSY share the bright red color but have different labels, while OPENED uses
        // the accent color and CLOSING_SOON uses yellow.
        when (state) {
            RestaurantState.OPENED -> {
                text = resources.getString(R.string.restaurant_state_opened)
                setTextColor(resources.getColor(R.color.colorAccent))
            }
            RestaurantState.CLOSED -> {
                text = resources.getString(R.string.restaurant_state_closed)
                setTextColor(resources.getColor(R.color.brightRed))
            }
            RestaurantState.BUSY -> {
                text = resources.getString(R.string.restaurant_state_busy)
                setTextColor(resources.getColor(R.color.brightRed))
            }
            RestaurantState.CLOSING_SOON -> {
                text = resources.getString(R.string.restaurant_state_closing_soon)
                setTextColor(resources.getColor(R.color.yellow))
            }
            else -> {}
        }
    }
}
