// Stand-in for Google Maps' BitmapDescriptor (play-services-maps needs Google Play services, absent
// here): a marker image, as a bitmap or a drawable resource.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
  final Bitmap bitmap;
  final int resourceId;

  BitmapDescriptor(Bitmap bitmap, int resourceId) {
    this.bitmap = bitmap;
    this.resourceId = resourceId;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public int getResourceId() {
    return resourceId;
  }
}
