// Stand-in for Google Maps' UiSettings (play-services-maps needs Google Play services, absent here):
// keeps the settings the code makes.
package com.google.android.gms.maps;

public final class UiSettings {
  private boolean myLocationButtonEnabled = true;
  private boolean mapToolbarEnabled = true;
  private boolean zoomGesturesEnabled = true;

  public boolean isMyLocationButtonEnabled() {
    return myLocationButtonEnabled;
  }

  public void setMyLocationButtonEnabled(boolean enabled) {
    myLocationButtonEnabled = enabled;
  }

  public boolean isMapToolbarEnabled() {
    return mapToolbarEnabled;
  }

  public void setMapToolbarEnabled(boolean enabled) {
    mapToolbarEnabled = enabled;
  }

  public boolean isZoomGesturesEnabled() {
    return zoomGesturesEnabled;
  }

  public void setZoomGesturesEnabled(boolean enabled) {
    zoomGesturesEnabled = enabled;
  }
}
