/*
 * Value holding one radar overlay frame: an id, the tile base URL and the frame time, set through
 * Builder.
 */
package com.obdaro.android.mln.weather.radar.wsi.layers;

import okhttp3.HttpUrl;

import org.threeten.bp.ZonedDateTime;

public class WeatherTileOverlay {

  private String id;
  private HttpUrl url;
  private ZonedDateTime time;

  private WeatherTileOverlay(Builder builder) {
    id = builder.id;
    url = builder.url;
    time = builder.time;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getId() {
    return id;
  }

  public HttpUrl getUrl() {
    return url;
  }

  public ZonedDateTime getTime() {
    return time;
  }

  /**
   * Equality and hash use only the URL, so overlays with the same URL but a different id or time
   * count as the same, for example in a set.
   */
  @Override
  public boolean equals(Object obj) {
    return (obj instanceof WeatherTileOverlay) && ((WeatherTileOverlay) obj).url.equals(this.url);
  }

  @Override
  public int hashCode() {
    // A null url hashes to 0.
    return url != null ? url.hashCode() : 0;
  }

  /**
   * No field is checked, so any may be left null.
   */
  public static final class Builder {
    private String id;
    private HttpUrl url;
    private ZonedDateTime time;

    private Builder() {
    }

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder url(HttpUrl url) {
      this.url = url;
      return this;
    }

    public Builder time(ZonedDateTime time) {
      this.time = time;
      return this;
    }

    public WeatherTileOverlay build() {
      return new WeatherTileOverlay(this);
    }
  }
}
