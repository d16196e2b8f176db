// Stand-in for Google Maps' Marker (play-services-maps needs Google Play services, absent here): a
// marker a GoogleMap keeps and its MapView shows.
package com.google.android.gms.maps.model;

public final class Marker {
  private final MarkerOptions options;
  private Object tag;

  public Marker(MarkerOptions options) {
    if (options.getPosition() == null) {
      throw new IllegalArgumentException("no position");
    }
    this.options = options;
  }

  public LatLng getPosition() {
    return options.getPosition();
  }

  public float getZIndex() {
    return options.getZIndex();
  }

  public BitmapDescriptor getIcon() {
    return options.getIcon();
  }

  public Object getTag() {
    return tag;
  }

  public void setTag(Object tag) {
    this.tag = tag;
  }
}
