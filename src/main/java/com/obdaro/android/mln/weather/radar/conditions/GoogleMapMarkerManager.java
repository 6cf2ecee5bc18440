/*
 * Keeps one map marker and moves it to each new point. The marker is created on the first call,
 * once the map is ready.
 */
package com.obdaro.android.mln.weather.radar.conditions;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Keeps one marker on the map, at the newest point it was given.
 */
public class GoogleMapMarkerManager {
  private final MapView mapView;
  private Marker marker;

  public GoogleMapMarkerManager(MapView mapView) {
    this.mapView = mapView;
  }

  public void showMarker(final LatLng position) {
    // getMapAsync runs its callback on the main thread once the map is ready. The marker field is
    // only read or written inside these callbacks.
    mapView.getMapAsync(map -> {
      if (marker == null) {
        marker = map.addMarker(new MarkerOptions().position(position));
      } else {
        marker.setPosition(position);
      }
    });
  }
}
