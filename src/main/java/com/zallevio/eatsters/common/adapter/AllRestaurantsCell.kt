/*
 * Shows one restaurant row with its name, rounded distance, photo, state label and a bell overlay
 * for subscribing. configure fills the views each time the row is bound. Tapping the overlay flips
 * the item's isSubscribed in place, redraws the bell through handleSubscribeOverlay and then
 * reports the new value upward.
 */
package com.zallevio.eatsters.common.adapter

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.helpers.UserHelper
import com.zallevio.eatsters.common.model.Restaurant
import com.zallevio.eatsters.common.util.TextUtils
import com.zallevio.eatsters.common.view.RestaurantStateTextView
import com.makeramen.roundedimageview.RoundedImageView

class AllRestaurantsCell(val view: View,val handleSubscribeAction: (restaurantId: Int, isSubscribed: Boolean) -> Unit, val showDistance: Boolean) : PlainTableCell<Restaurant>(view) {

    private val titleLabel = view.findViewById<TextView>(R.id.tvTitle)
    private val distanceLabel = view.findViewById<TextView>(R.id.tvDistance)
    private val statusLabel = view.findViewById<RestaurantStateTextView>(R.id.tvState)
    private val image = view.findViewById<RoundedImageView>(R.id.ivImage)
    private val imageOverlay = view.findViewById<RoundedImageView>(R.id.ivImageOverlay)

    override fun configure(item: Restaurant) {

        titleLabel.text= item.name
        distanceLabel.text = TextUtils.roundDistance(item.distance)
        // INVISIBLE rather than GONE keeps the label's space, so rows line up whether or not
        // distance is shown.
        distanceLabel.visibility = if (showDistance) View.VISIBLE else View.INVISIBLE

        // Only "https:" is prefixed, so photo is expected to start with "//". The placeholder
        // shows while the image loads.
        Glide.with(view.context).load("https:${item.photo}").placeholder(R.drawable.ic_restaurant_placeholder).apply(RequestOptions.centerCropTransform()).into(image)

        statusLabel.init(item)

        handleSubscribeOverlay(imageOverlay,item.isSubscribed)
        // Each bind sets a new listener in place of the old one. For example, if isSubscribed is
        // true, a tap sets it to false, draws the crossed bell, then calls
        // handleSubscribeAction(id, false).
        imageOverlay.setOnClickListener {
            item.isSubscribed = !item.isSubscribed
            handleSubscribeOverlay(imageOverlay, item.isSubscribed)
            handleSubscribeAction(item.id, item.isSubscribed)
        }

        // Logged-out users get no overlay, so they cannot subscribe.
        imageOverlay.visibility = if (!UserHelper.isUserLoggedIn()) View.GONE else View.VISIBLE


    }

    private fun handleSubscribeOverlay(view: RoundedImageView, isSubscribed: Boolean) {
        Glide.with(this.view.context).load(if (isSubscribed) R.drawable.bell_icon_subscribed else R.drawable.bell_crossed).into(imageOverlay)
        imageOverlay.setBackgroundColor(ContextCompat.getColor(this.view.context,
                if (isSubscribed)R.color.colorAccentOverlayLight else R.color.grayOverlayLight))
    }
}
