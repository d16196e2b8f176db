/*
 * Sets up the restaurants map and redraws its markers for RestaurantsFragment. updateMap rebuilds
 * every marker tagged with its restaurant id, and the click listener installed by
 * configureMapSettings turns that tag back into a list index through
 * getRestaurantPositionOfTappedMarker to scroll the list. lastZoomedOffset persists across
 * updateMap calls so the camera refits only when more restaurants come into view or a move is
 * requested.
 */
package com.zallevio.eatsters.fragments.restaurants

import android.content.res.Resources
import android.util.Log
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zallevio.eatsters.R
import com.zallevio.eatsters.model.getActiveMarker
import com.zallevio.eatsters.model.getOpenMarker
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.ui.IconGenerator

fun RestaurantsFragment.configureMapSettings() {
  map?.let {
    // Initialize the map
    if (checkLocationPermission()) {
      it.isMyLocationEnabled = true
    }
    it.uiSettings.isMyLocationButtonEnabled = false
    it.uiSettings.isMapToolbarEnabled = false
    it.uiSettings.isZoomGesturesEnabled = true

    // Sets the map style
    try {
      // Customize the styling of the base map using a JSON object defined in a raw resource file.
      val success = it.setMapStyle(
        MapStyleOptions.loadRawResourceStyle(
          requireContext(),
          R.raw.style_json
        )
      )
      // setMapStyle reports a parse failure through its return value rather than by throwing.
      if (!success) {
        Log.e("Google Maps", "Style parsing failed.")
      }
    } catch (e: Resources.NotFoundException) {
      Log.e("Google Maps", "Can't find style. Error: ", e)
    }

    it.setOnMarkerClickListener { marker ->
      view!!.findViewById<RecyclerView>(R.id.recyclerView)?.smoothScrollToPosition(
        getRestaurantPositionOfTappedMarker(marker.tag as Int)
      )

      showBottomSheet()
      // Returning true consumes the click, so the map skips its default camera move and info
      // window.
      true
    }
  }
}

fun RestaurantsFragment.updateMap(
  markedRestaurantPosition: Int,
  shouldMoveCamera: Boolean
) {
  mapWasUpdated = true
  // Clearing first leaves one marker per restaurant after each call.
  map?.clear()

  bottomSheetBehavior.setAllowDragAllArea(
    markedRestaurantPosition == 0)

  if (markedRestaurantPosition == 0 && shouldMoveCamera) {
    lastZoomedOffset = 0
  }

  // Rounds up to the end of the 5-item block holding the marked index: position 0 gives 5, 7 gives
  // 10, 10 gives 15.
  val numberOfFetchedRestaurants = ((markedRestaurantPosition / 5) + 1) * 5

  val latLngBuilder = LatLngBounds.Builder()

  if (checkLocationPermission()) {
    // The user's position joins the bounds only with location permission and when neither
    // coordinate is zero.
    if (latitude != 0.0 && longitude != 0.0) {
      latLngBuilder.include(LatLng(latitude, longitude))
    }
  }

  // Restaurant names are drawn into marker bitmaps only while the bottom sheet is hidden;
  // otherwise the plain drawable is used.
  val shouldShowRestaurantName = !isBottomSheetVisible()

  RestaurantsFragment.restaurants?.forEachIndexed { restIndex, rest ->
    var markerIcon = rest.getActiveMarker()
    val marker =
      if (restIndex == markedRestaurantPosition) { markerIcon } else {
        // Non-highlighted restaurants get the open marker when active and open, otherwise the
        // closed drawable.
        markerIcon = if (rest.isActive && rest.isOpen) {
          rest.getOpenMarker()
        } else {
          R.drawable.ic_marker_closed
        }

        markerIcon
      }

    val markerItem = if (shouldShowRestaurantName) {
      val iconFactory = IconGenerator(requireContext())

      val customMarkerView = LayoutInflater.from(requireContext()).inflate(R.layout.item_marker_with_info, null)
      customMarkerView.findViewById<ImageView>(R.id.markerIcon).setImageResource(markerIcon)

      customMarkerView.findViewById<TextView>(R.id.titleLabel).text = rest.name
      customMarkerView.findViewById<TextView>(R.id.fakeTitleLabel).text = rest.name

      iconFactory.setContentView(customMarkerView)
      iconFactory.setBackground(null)
      val icon = iconFactory.makeIcon()

      BitmapDescriptorFactory.fromBitmap(
        icon
      )
    } else {
      BitmapDescriptorFactory.fromResource(marker)
    }

    val position = LatLng(rest.latitude.toDouble(), rest.longitude.toDouble())

    // Bounds cover indices before the marked block's end or before the furthest block already
    // zoomed to; with lastZoomedOffset 10 and position 3, the first 10 restaurants stay in view.
    if (restIndex < numberOfFetchedRestaurants || restIndex < lastZoomedOffset) {
      latLngBuilder.include(position)
    }

    val markerOptions = if (restIndex == markedRestaurantPosition) {
      MarkerOptions().position(position).zIndex(1.0f).icon(markerItem)
    } else {
      MarkerOptions().position(position).icon(markerItem)
    }
    // The tag holds the restaurant id, which the click listener casts back to Int.
    map!!.addMarker(markerOptions).tag = rest.id
  }

  try {
    val cameraUpdate =
      CameraUpdateFactory.newLatLngBounds(latLngBuilder.build(), 100)

    // The camera refits on its own only when the block end passes lastZoomedOffset, which is then
    // raised; otherwise it moves only if shouldMoveCamera is set.
    if (numberOfFetchedRestaurants > lastZoomedOffset) {
      lastZoomedOffset = numberOfFetchedRestaurants
      map!!.animateCamera(cameraUpdate)
    } else if (shouldMoveCamera || numberOfFetchedRestaurants > lastZoomedOffset) {
      map!!.animateCamera(cameraUpdate)
    }
  } catch (e: IllegalStateException) {
    // No bounds to show when no points were included
  }
}

fun getRestaurantPositionOfTappedMarker(restaurantId: Int): Int {
  val idx = RestaurantsFragment.restaurants?.indexOfFirst { it.id == restaurantId } ?: -1
  // An unknown id or a null restaurant list falls back to index 0.
  return if (idx >= 0) idx else 0
}
