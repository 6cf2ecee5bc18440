/*
 * Looks up a point's display name from location.displayName. It also owns the geocode URL builder
 * that the conditions service uses.
 */
package com.obdaro.mlndata.weather;

import com.obdaro.mlndata.network.OkNetwork;

import java.util.Locale;

import okhttp3.HttpUrl;
import rx.Observable;

/**
 * Finds the place at a point with the weather.com location lookup.
 */
public class WeatherDotComLocationDiscovery {
  private final OkNetwork network;
  private final HttpUrl apiUrl;

  public WeatherDotComLocationDiscovery(OkNetwork network, HttpUrl apiUrl) {
    this.network = network;
    this.apiUrl = apiUrl;
  }

  public Observable<String> findPlaceName(double latitude, double longitude) {
    return network.getJson(geocodeUrl(apiUrl, "v3/location/point", latitude, longitude),
            json -> json.getJSONObject("location").getString("displayName"));
  }

  /**
   * Appends path to the API base and formats the point with four decimals under Locale.US, so the
   * separator is a dot in every locale. For example, 33.749, -84.388 gives
   * geocode=33.7490,-84.3880.
   */
  static HttpUrl geocodeUrl(HttpUrl apiUrl, String path, double latitude, double longitude) {
    return apiUrl.newBuilder()
            .addPathSegments(path)
            .addQueryParameter("geocode", String.format(Locale.US, "%.4f,%.4f", latitude, longitude))
            .build();
  }
}
