// Stand-in for Google Maps' MapView (play-services-maps needs Google Play services, absent here): hands
// its GoogleMap to getMapAsync callers on the main thread and shows the map's markers as clickable
// image views, placed by Web Mercator projection from the map's camera; no tiles are drawn.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

  static final double TILE = 256.0;

  private final GoogleMap map = new GoogleMap(this);
  private boolean destroyed;

  public MapView(Context context) {
    this(context, null);
  }

  public MapView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setBackgroundColor(Color.rgb(0xE8, 0xE6, 0xDF));
  }

  public void getMapAsync(OnMapReadyCallback callback) {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (!destroyed) {
        callback.onMapReady(map);
      }
    });
  }

  // The lifecycle calls the real view needs for its tiles and location layer; nothing to do here.
  public void onCreate(Bundle savedInstanceState) {}

  public void onStart() {}

  public void onResume() {}

  public void onPause() {}

  public void onStop() {}

  public void onLowMemory() {}

  public void onDestroy() {
    destroyed = true;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    post(this::showMarkers);
  }

  /** Rebuilds the marker views, highest zIndex on top. */
  void showMarkers() {
    removeAllViews();
    List<Marker> markers = new ArrayList<>(map.getMarkers());
    markers.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
    double scale = TILE * Math.pow(2, map.getCameraPosition().zoom);
    LatLng target = map.getCameraPosition().target;
    int[] padding = map.padding;
    double centreX = padding[0] + (getWidth() - padding[0] - padding[2]) / 2.0;
    double centreY = padding[1] + (getHeight() - padding[1] - padding[3]) / 2.0;
    for (Marker marker : markers) {
      ImageView view = new ImageView(getContext());
      Drawable icon = icon(marker.getIcon());
      view.setImageDrawable(icon);
      int w = icon != null ? icon.getIntrinsicWidth() : 0;
      int h = icon != null ? icon.getIntrinsicHeight() : 0;
      // the icon's bottom centre sits on the marker's position
      double px = centreX + (x(marker.getPosition().longitude) - x(target.longitude)) * scale;
      double py = centreY + (y(marker.getPosition().latitude) - y(target.latitude)) * scale;
      view.setTranslationX((float) (px - w / 2.0));
      view.setTranslationY((float) (py - h));
      view.setTag(marker);
      view.setOnClickListener(v -> map.clickMarker(marker));
      addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
  }

  private Drawable icon(BitmapDescriptor descriptor) {
    if (descriptor == null) {
      return null;
    }
    if (descriptor.getBitmap() != null) {
      return new android.graphics.drawable.BitmapDrawable(getResources(), descriptor.getBitmap());
    }
    return ContextCompat.getDrawable(getContext(), descriptor.getResourceId());
  }

  /** Web Mercator x of a longitude, 0..1 across the world. */
  static double x(double longitude) {
    return (longitude + 180.0) / 360.0;
  }

  /** Web Mercator y of a latitude, 0..1 from north to south. */
  static double y(double latitude) {
    double sin = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude))));
    return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
  }
}
