/*
 * Fetches the current temperature and long weather phrase for a point. The URL comes from
 * WeatherDotComLocationDiscovery.geocodeUrl, so this service and the place lookup send the same
 * geocode parameter. OkNetwork.getJson runs the request on the IO scheduler and maps the JSON into
 * a CurrentConditions.
 */
package com.obdaro.mlndata.weather;

import com.obdaro.mlndata.network.OkNetwork;

import okhttp3.HttpUrl;
import rx.Observable;

/**
 * The current conditions at a point, from weather.com's current observations.
 */
public class WeatherDotComConditionsService {
  private final OkNetwork network;
  private final HttpUrl apiUrl;

  public WeatherDotComConditionsService(OkNetwork network, HttpUrl apiUrl) {
    this.network = network;
    this.apiUrl = apiUrl;
  }

  public Observable<CurrentConditions> getCurrentConditions(double latitude, double longitude) {
    // If temperature or wxPhraseLong is missing, the reader throws JSONException and the
    // Observable ends in onError.
    return network.getJson(
            WeatherDotComLocationDiscovery.geocodeUrl(apiUrl, "v3/wx/observations/current", latitude, longitude),
            json -> new CurrentConditions(json.getInt("temperature"), json.getString("wxPhraseLong")));
  }

  public static class CurrentConditions {
    private final int temperature;
    private final String phrase;

    public CurrentConditions(int temperature, String phrase) {
      this.temperature = temperature;
      this.phrase = phrase;
    }

    /**
     * In degrees Fahrenheit.
     */
    public int getTemperature() {
      return temperature;
    }

    public String getPhrase() {
      return phrase;
    }
  }
}
