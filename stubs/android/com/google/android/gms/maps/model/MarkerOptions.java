// Stand-in for Google Maps' MarkerOptions (play-services-maps needs Google Play services, absent here).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
  private LatLng position;
  private float zIndex;
  private BitmapDescriptor icon;

  /**
   * Null is accepted here; Maps throws IllegalArgumentException on null.
   */
  public MarkerOptions position(LatLng position) {
    this.position = position;
    return this;
  }

  public MarkerOptions zIndex(float zIndex) {
    this.zIndex = zIndex;
    return this;
  }

  public MarkerOptions icon(BitmapDescriptor icon) {
    this.icon = icon;
    return this;
  }

  public LatLng getPosition() {
    return position;
  }

  public float getZIndex() {
    return zIndex;
  }

  public BitmapDescriptor getIcon() {
    return icon;
  }
}
