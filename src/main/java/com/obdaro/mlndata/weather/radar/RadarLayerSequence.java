package com.obdaro.mlndata.weather.radar;

import org.threeten.bp.ZonedDateTime;

import java.util.List;

import okhttp3.HttpUrl;

/**
 * A layer's time slices, oldest first.
 */
public class RadarLayerSequence {
  private final List<RadarLayerStep> steps;

  public RadarLayerSequence(List<RadarLayerStep> steps) {
    this.steps = steps;
  }

  public List<RadarLayerStep> getSteps() {
    return steps;
  }

  /**
   * One time slice: its tiles are fetched from url plus the tile's xyz.
   */
  public static class RadarLayerStep {
    private final long timeSliceSecs;
    private final HttpUrl url;
    private final ZonedDateTime time;

    public RadarLayerStep(long timeSliceSecs, HttpUrl url, ZonedDateTime time) {
      this.timeSliceSecs = timeSliceSecs;
      this.url = url;
      this.time = time;
    }

    public long getTimeSliceSecs() {
      return timeSliceSecs;
    }

    public HttpUrl getUrl() {
      return url;
    }

    public ZonedDateTime getTime() {
      return time;
    }
  }
}
