/*
 * Fragment helpers that show alert dialogs sending the user to location or app settings, launch a
 * welcome screen, and display a meal detail popup. Each settings dialog builds an AlertDialog from
 * requireContext(), so the fragment must be attached. The positive button starts a settings
 * activity, and the negative button only dismisses. The camera and location-permission dialogs
 * share applicationSettingsIntent, which targets this app's details page. The meal dialog can blur
 * the fragment's root view and removes that blur when it is dismissed.
 */
package com.zallevio.eatsters.common.fragments.restaurants

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.zallevio.eatsters.common.R
import com.zallevio.eatsters.common.fragments.base.ObservableFragment
import com.zallevio.eatsters.common.model.Meal
import com.makeramen.roundedimageview.RoundedImageView
import jp.wasabeef.blurry.Blurry
import android.view.ViewGroup

@Suppress("DEPRECATION")
internal fun ObservableFragment.showDialog() {
    val builder = AlertDialog.Builder(requireContext())
    builder.setMessage(resources.getString(R.string.gps_network_not_enabled))
    builder.setPositiveButton(resources.getString(R.string.open_location_settings)) { dialog, which ->
        val viewIntent = Intent("android.settings.LOCATION_SOURCE_SETTINGS")
        startActivity(viewIntent)
    }
    // The cancel listener is empty because AlertDialog dismisses itself when a button is pressed.
    builder.setNegativeButton(
        (
                getString(R.string.cancel)
                )
    ) { dialog, which ->
    }
    builder.show()
}


internal fun ObservableFragment.showGpsOrNetworkIsDisabledDialog() {
    val builder = AlertDialog.Builder(requireContext())
    builder.setMessage(resources.getString(R.string.gps_network_not_enabled))
    builder.setPositiveButton(resources.getString(R.string.open_location_settings)) { _, _ ->
        val viewIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        startActivity(viewIntent)
    }
    builder.setNegativeButton(
        (
                getString(R.string.cancel)
                )
    ) { _, _ ->
    }
    builder.show()
}

internal fun ObservableFragment.showLocationPermissionEnableDialog() {
    val builder = AlertDialog.Builder(requireContext())
    builder.setMessage(resources.getString(R.string.location_permissions_not_enabled))
    builder.setPositiveButton(resources.getString(R.string.open_location_settings)) { _, _ ->
        this.startActivity(this.applicationSettingsIntent())
    }
    builder.setNegativeButton(
        (
                getString(R.string.cancel)
                )
    ) { _, _ ->
    }
    builder.show()
}

internal fun ObservableFragment.applicationSettingsIntent(): Intent = Intent(
    Settings.ACTION_APPLICATION_DETAILS_SETTINGS
).apply {
    this.addCategory(Intent.CATEGORY_DEFAULT)
    // The context!! call throws if the fragment is detached. The package: URI selects this app's
    // own settings page.
    this.data = Uri.parse("package:${this@applicationSettingsIntent.context!!.packageName}")
    // These flags open settings in a separate task that is not kept in history or in the recents
    // list.
    this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    this.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
    this.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
}

internal fun ObservableFragment.showCameraEnableDialog() {
    val builder = AlertDialog.Builder(requireContext())
    builder.setMessage(resources.getString(R.string.camera_not_enabled))
    builder.setPositiveButton(resources.getString(R.string.open_location_settings)) { _, _ ->
        this.startActivity(this.applicationSettingsIntent())
    }
    builder.setNegativeButton(
        (
                getString(R.string.cancel)
                )
    ) { _, _ ->
    }
    builder.show()
}

@Suppress("DEPRECATION")
internal fun ObservableFragment.showWelcomeActivity() {
    // Class.forName resolves the activity at runtime and throws ClassNotFoundException if the
    // class is absent. The intent passes isShowingAgain=true.
    startActivity(
        Intent(activity, Class.forName("com.zallevio.eatsters.activities.login.WelcomeActivity"))
            .putExtra("isShowingAgain", true)
    )
}

internal fun ObservableFragment.showMealDetailDialog(item: Meal, shouldBlur: Boolean = true) {

    // Nothing is shown when the fragment has no view.
    view?.let {
        val dialog = Dialog(
            it.context,
            android.R.style.Theme_Dialog
        )
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_meal_detail)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window!!.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )
        val pictureIv: RoundedImageView = dialog.findViewById(R.id.ivMealPicture)
        val mealName = dialog.findViewById<TextView>(R.id.tvMealName)
        val mealDescripTex = dialog.findViewById<TextView>(R.id.tvMealDescription)
        val mealIngreText = dialog.findViewById<TextView>(R.id.tvMealIngredients)
        val ingredientsLyt = dialog.findViewById<LinearLayout>(R.id.llIngredients)
        val descriptionLyt = dialog.findViewById<LinearLayout>(R.id.llDescription)
        // An empty description or ingredients string hides its whole section. A non-empty value
        // keeps the layout's default visibility.
        if (item.description == "") descriptionLyt.visibility = View.GONE
        if (item.ingredients == "") ingredientsLyt.visibility = View.GONE
        Glide.with(it.context).load("https:" + item.pictureURL).into(pictureIv)
        // Formats the name followed by the weight in grams. For example, Soup with 300 gives "Soup
        // 300g". The %d specifier needs weight to be an integral type.
        mealName.text = String.format("%s %dg", item.name, item.weight)
        mealDescripTex.text = item.description
        mealIngreText.text = item.ingredients
        if (shouldBlur) {
            // The cast requires the root view to be a ViewGroup. The blur overlay is added to that
            // view and deleted in the dismiss listener, which restores the screen.
            Blurry.with(context).radius(25).sampling(2).onto(it as ViewGroup)
            dialog.setOnDismissListener { _ ->
                Blurry.delete(it as ViewGroup)
            }
        }
        dialog.show()
    }
}
