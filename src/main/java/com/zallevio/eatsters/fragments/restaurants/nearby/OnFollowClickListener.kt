/*
 * Callback for a restaurant's follow control that receives its text view and progress bar, so the
 * receiver can update both.
 */
package com.zallevio.eatsters.fragments.restaurants.nearby

import android.widget.ProgressBar
import com.zallevio.eatsters.common.model.Restaurant
import com.zallevio.eatsters.common.view.SubscribeTextView

interface OnFollowClickListener {
    fun onItemClicked(
        view: SubscribeTextView,
        progressBar: ProgressBar,
        restaurant: Restaurant
    )
}
