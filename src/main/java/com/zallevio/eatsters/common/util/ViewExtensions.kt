/*
 * Extensions that switch view visibility and load images with Glide. Images load only into views
 * whose context is still usable: loadImage checks contextIfValid first and returns silently when
 * the owning Activity is destroyed or finishing.
 */
package com.zallevio.eatsters.common.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zallevio.eatsters.common.R

fun View.hide() {
    this.visibility = View.GONE
}


fun View.makeInvisible() {
    this.visibility = View.INVISIBLE
}


fun View.show() {
    this.visibility = View.VISIBLE
}

fun View.showHide(show: Boolean) {
    if (show) {
        this.show()
    } else {
        this.hide()
    }
}


fun View.contextIfValid(): Context? {
    return if (this.context.isAvailable()) this.context
    else null
}

fun Context?.isAvailable(): Boolean {
    // A null context counts as unavailable.
    this ?: return false
    if (this is Activity) {
        return (!this.isDestroyed && !this.isFinishing)
    }
    // Non-Activity contexts, such as the application context, are always treated as available.
    return true
}


fun ImageView.loadMealImage(url: String) {
    loadImage(url, R.drawable.ic_meal_placeholder)
}

fun ImageView.loadRestaurantImage(url: String) {
    loadImage(url, R.drawable.ic_restaurant_placeholder)
}

fun ImageView.loadImage(url: String, placeHolder: Int) {
    val context = this.contextIfValid() ?: return
    Glide
            .with(context)
            .load("https:$url")
            .placeholder(placeHolder)
            .apply(RequestOptions.centerCropTransform())
            .into(this)
}
