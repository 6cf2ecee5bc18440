/*
 * Turns the tile server's series list for a product into a RadarLayerSequence. One request fetches
 * the slice timestamps. Each slice then becomes a step that holds the timestamp, a tile URL
 * carrying the product and slice, and the matching UTC time. A failed request or malformed JSON
 * ends the Observable in onError.
 */
package com.obdaro.mlndata.weather.radar;

import com.obdaro.mlndata.network.OkNetwork;

import org.json.JSONArray;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;
import rx.Observable;

/**
 * Asks the weather.com tile server for a product's time slices, one step per slice.
 */
public class WeatherDotComRadarService implements RadarService {
  private final OkNetwork network;
  private final HttpUrl apiUrl;

  public WeatherDotComRadarService(OkNetwork network, HttpUrl apiUrl) {
    this.network = network;
    this.apiUrl = apiUrl;
  }

  @Override
  public Observable<RadarLayerSequence> getRadarSequence(final RadarLayer layer) {
    final HttpUrl seriesUrl = apiUrl.newBuilder()
            .addPathSegments("v2/TileServer/series")
            .addQueryParameter("product", layer.getProduct())
            .build();
    // An empty series array yields a sequence with no steps rather than an error.
    return network.getJson(seriesUrl, json -> {
      final JSONArray series = json.getJSONArray("series");
      final List<Long> slices = new ArrayList<>();
      for (int i = 0; i < series.length(); i++) {
        slices.add(series.getLong(i));
      }
      // The server's order is not relied on. Sorting ascending makes the steps oldest first, so
      // [1700000600, 1700000000, 1700000300] becomes 1700000000, 1700000300, 1700000600.
      Collections.sort(slices);

      final List<RadarLayerSequence.RadarLayerStep> steps = new ArrayList<>();
      for (long slice : slices) {
        // The step's URL stops at product and ts; the tile's xyz is added when a tile is
        // requested.
        final HttpUrl tileUrl = apiUrl.newBuilder()
                .addPathSegments("v2/TileServer/tile")
                .addQueryParameter("product", layer.getProduct())
                .addQueryParameter("ts", Long.toString(slice))
                .build();
        // The slice is read as epoch seconds and pinned to UTC, so the displayed time does not
        // depend on the device's zone.
        steps.add(new RadarLayerSequence.RadarLayerStep(slice, tileUrl,
                ZonedDateTime.ofInstant(Instant.ofEpochSecond(slice), ZoneOffset.UTC)));
      }
      return new RadarLayerSequence(steps);
    });
  }
}
