/*
 * Binds the logo row of the restaurant header. The model's image URL is loaded into the rounded
 * logo with Glide, with a placeholder shown until the image arrives. A navigate button is also
 * wired to open Google Maps walking directions to the restaurant's coordinates.
 */
package com.zallevio.eatsters.common.adapter.restaurant_details.cells

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import com.bumptech.glide.Glide
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.adapter.restaurant_details.BaseCell
import com.zallevio.eatsters.common.adapter.restaurant_details.data.RestaurantHeaderViewmodel
import com.makeramen.roundedimageview.RoundedImageView

class RestaurantLogoCell(view: View) : BaseCell(view) {

    val logo: RoundedImageView = view.findViewById(R.id.restaurantLogo)
    val ibNavigate: ImageButton = view.findViewById(R.id.ibNavigate)

    fun configure(model: RestaurantHeaderViewmodel) {
        Glide.with(logo.context)
                .load(model.imageUrl)
                .placeholder(R.drawable.ic_restaurant_placeholder)
                .into(logo)

        val latitude = model.restaurant.latitude
        val longitude = model.restaurant.longitude
        ibNavigate.setOnClickListener {
            // Latitude and longitude are read once at bind time and captured by the listener. The
            // ACTION_VIEW intent is started from the logo's context, so whichever app handles the
            // maps URL opens it.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=$latitude,$longitude&travelmode=walking"))
            logo.context.startActivity(intent)
        }
    }
}
