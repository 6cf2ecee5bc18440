package com.obdaro.mlndata.weather.radar;

/**
 * The tile server's products. Forecast layers' time slices look ahead; the others are observed.
 */
public enum RadarLayer {
  RADAR("radar", false),
  CLOUDS("clouds", true),
  FEELS_LIKE("feelsLike", true),
  PRECIP_24HR("precip24hr", false),
  SAT("satellite", false),
  SNOW_24HR("snow24hr", false),
  TEMP("temperature", true),
  WINDSPEED("windSpeed", true),
  UV("uv", true),
  DEWPOINT("dewPoint", true);

  private final String product;
  private final boolean forecast;

  RadarLayer(String product, boolean forecast) {
    this.product = product;
    this.forecast = forecast;
  }

  public String getProduct() {
    return product;
  }

  public boolean isForecast() {
    return forecast;
  }
}
