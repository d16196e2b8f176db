// Stand-in for Google Maps' GoogleMap (play-services-maps needs Google Play services, absent here):
// keeps the markers, style, padding, camera and settings the code sets, has its MapView show the
// markers where the camera puts them, and reports marker clicks to the OnMarkerClickListener.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;

public final class GoogleMap {

  public interface OnMarkerClickListener {
    boolean onMarkerClick(Marker marker);
  }

  public interface OnMapLoadedCallback {
    void onMapLoaded();
  }

  private static final float MAX_ZOOM = 21f;

  private final MapView mapView;
  private final UiSettings uiSettings = new UiSettings();
  private final List<Marker> markers = new ArrayList<>();
  private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
  private MapStyleOptions mapStyle;
  private OnMarkerClickListener onMarkerClickListener;
  private boolean myLocationEnabled;
  final int[] padding = new int[4];

  GoogleMap(MapView mapView) {
    this.mapView = mapView;
  }

  public UiSettings getUiSettings() {
    return uiSettings;
  }

  public boolean isMyLocationEnabled() {
    return myLocationEnabled;
  }

  /** Like the real map, refuses the my-location layer without a location permission. */
  public void setMyLocationEnabled(boolean enabled) {
    if (enabled
        && mapView.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && mapView.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
    }
    myLocationEnabled = enabled;
  }

  /** Keeps the style when it is a JSON array of style rules; returns whether it was. */
  public boolean setMapStyle(MapStyleOptions style) {
    if (style == null) {
      mapStyle = null;
      return true;
    }
    try {
      new JSONArray(style.getJson());
    } catch (JSONException e) {
      return false;
    }
    mapStyle = style;
    return true;
  }

  public MapStyleOptions getMapStyle() {
    return mapStyle;
  }

  public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    onMarkerClickListener = listener;
  }

  /** Called once the MapView has been laid out and drawn its markers. */
  public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
    if (callback != null) {
      mapView.post(callback::onMapLoaded);
    }
  }

  public void setPadding(int left, int top, int right, int bottom) {
    padding[0] = left;
    padding[1] = top;
    padding[2] = right;
    padding[3] = bottom;
    mapView.showMarkers();
  }

  public CameraPosition getCameraPosition() {
    return cameraPosition;
  }

  public Marker addMarker(MarkerOptions options) {
    Marker marker = new Marker(options);
    markers.add(marker);
    mapView.showMarkers();
    return marker;
  }

  public List<Marker> getMarkers() {
    return Collections.unmodifiableList(markers);
  }

  public void clear() {
    markers.clear();
    mapView.showMarkers();
  }

  /** Moves the camera at once so the bounds fit the map less its padding. */
  public void animateCamera(CameraUpdate update) {
    int width = mapView.getWidth() - padding[0] - padding[2] - 2 * update.padding;
    int height = mapView.getHeight() - padding[1] - padding[3] - 2 * update.padding;
    if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
      throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
    }
    double dx = MapView.x(update.bounds.northeast.longitude) - MapView.x(update.bounds.southwest.longitude);
    double dy = MapView.y(update.bounds.southwest.latitude) - MapView.y(update.bounds.northeast.latitude);
    double zoom = MAX_ZOOM;
    if (dx > 0) {
      zoom = Math.min(zoom, log2(Math.max(width, 1) / (MapView.TILE * dx)));
    }
    if (dy > 0) {
      zoom = Math.min(zoom, log2(Math.max(height, 1) / (MapView.TILE * dy)));
    }
    cameraPosition = new CameraPosition(update.bounds.getCenter(), (float) Math.max(0, zoom));
    mapView.showMarkers();
  }

  /** What a tap on a marker's view does: the listener decides, else the camera centres on it. */
  boolean clickMarker(Marker marker) {
    if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
      return true;
    }
    cameraPosition = new CameraPosition(marker.getPosition(), cameraPosition.zoom);
    mapView.showMarkers();
    return true;
  }

  private static double log2(double v) {
    return Math.log(v) / Math.log(2);
  }
}
