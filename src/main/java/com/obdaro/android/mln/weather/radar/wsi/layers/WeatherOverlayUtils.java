/*
 * Converts a radar layer sequence into tile overlays, either a single step or a thinned list of
 * animation frames, by mapping each step to an overlay whose id is its time slice.
 */
package com.obdaro.android.mln.weather.radar.wsi.layers;

import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.weather.radar.RadarLayerSequence;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.functions.Func1;

public class WeatherOverlayUtils {

  private static final Func1<List<RadarLayerSequence.RadarLayerStep>, RadarLayerSequence.RadarLayerStep>
          FIRST_STEP_FROM_LIST = list -> Iterables.getFirst(list, null);

  /**
   * Keeps the last step and every partitionSize-th step before it, at most maxSize of them, in
   * input order. With steps s0..s6, partitionSize 3 and maxSize 2, the reversed chunks are
   * [s6,s5,s4], [s3,s2,s1] and [s0]; taking the first of each gives s6, s3, s0; the limit leaves
   * s6, s3; and the final reverse returns [s3,s6]. partitionSize must be positive for
   * Lists.partition, and an empty sequence gives an empty list.
   */
  public static List<WeatherTileOverlay> convertSequenceToOverlayList(
          RadarLayerSequence sequence,
          int maxSize,
          int partitionSize) {
    ArrayList<RadarLayerSequence.RadarLayerStep> reversedSteps = new ArrayList<>(sequence.getSteps());
    Collections.reverse(reversedSteps);
    final ImmutableList<WeatherTileOverlay> overlays = FluentIterable.from(
            Lists.partition(reversedSteps, partitionSize)
    )
                                                                  .transform(RxDataUtils.funcAsFunction(FIRST_STEP_FROM_LIST))
                                                                  .filter(Predicates.notNull())
                                                                  .transform(RxDataUtils.funcAsFunction(getStepConverter()))
                                                                  .limit(maxSize)
                                                                  .toList();
    ArrayList<WeatherTileOverlay> overlayList = new ArrayList<>(overlays);
    Collections.reverse(overlayList);

    return overlayList;
  }

  public static WeatherTileOverlay convertStepToOverlay(RadarLayerSequence.RadarLayerStep step) {
    return getStepConverter().call(step);
  }

  private static Func1<RadarLayerSequence.RadarLayerStep, WeatherTileOverlay> getStepConverter() {
    return radarStep -> {
      // The id is the time slice in seconds, written as decimal text.
      String timeSecs = Long.toString(radarStep.getTimeSliceSecs());

      return WeatherTileOverlay.builder()
                               .id(timeSecs)
                               .url(radarStep.getUrl())
                               .time(radarStep.getTime())
                               .build();
    };
  }
}
