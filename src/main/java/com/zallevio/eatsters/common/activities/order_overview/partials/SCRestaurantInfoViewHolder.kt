/*
 * Fills a restaurant info layout from an SCRestaurantInfoModel; when isTrain is set, it hides the
 * address and distance and re-anchors the title to the container.
 */
package com.zallevio.eatsters.common.activities.order_overview.partials

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.util.hide

class SCRestaurantInfoViewHolder(val view: ConstraintLayout) {

    public fun configure(model: SCRestaurantInfoModel) {
        view.findViewById<TextView>(R.id.tvTitle).text = model.restaurantName
        view.findViewById<TextView>(R.id.tvRestaurantAddress).text = model.restaurantAddress
        view.findViewById<TextView>(R.id.tvDistance).text = model.distance

        // The false branch leaves visibility and constraints as they are, so it relies on the
        // layout's inflated defaults.
        if (model.isTrain) {
            view.findViewById<TextView>(R.id.tvDistance).hide()
            view.findViewById<TextView>(R.id.tvRestaurantAddress).hide()

            // Center the title inside the container when only the name is shown
            val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
            // Constraining all four sides to restaurantInfoContainer and zeroing the vertical
            // margins centers the title, and reassigning layoutParams makes the view apply the new
            // constraints.
            tvTitle.layoutParams = (tvTitle.layoutParams as ConstraintLayout.LayoutParams).apply {
                topToTop = view.findViewById<ConstraintLayout>(R.id.restaurantInfoContainer).id
                bottomToBottom = view.findViewById<ConstraintLayout>(R.id.restaurantInfoContainer).id
                startToStart = view.findViewById<ConstraintLayout>(R.id.restaurantInfoContainer).id
                endToEnd = view.findViewById<ConstraintLayout>(R.id.restaurantInfoContainer).id
                topMargin = 0
                bottomMargin = 0
            }

        }
    }
}
