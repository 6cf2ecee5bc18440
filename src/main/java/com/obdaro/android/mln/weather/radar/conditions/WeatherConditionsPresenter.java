/*
 * Sits between a ConditionsInteractor and a weakly held View. setLocation starts a fetch and, for
 * user presses, moves the marker. The Receiver callbacks store the last place and conditions and
 * update the view if one is attached, and openCurrentConditions reuses those stored values. Every
 * use of the view checks for null first, so callbacks can arrive before attach or after detach.
 */
package com.obdaro.android.mln.weather.radar.conditions;

import com.obdaro.android.mln.weather.WeatherState;
import com.obdaro.android.mln.weather.radar.ConditionsInteractor;
import com.obdaro.mlndata.weather.WeatherDotComConditionsService.CurrentConditions;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;

/**
 * Shows the place and current conditions at the radar's location, or at the point the user
 * pressed, which also gets the marker.
 */
public class WeatherConditionsPresenter implements ConditionsInteractor.Receiver {
  private final ConditionsInteractor interactor;
  /**
   * The weak reference lets a view that is gone be garbage-collected even if detach was never
   * called. It starts empty, so callbacks that arrive before attach only update the stored fields.
   */
  private WeakReference<View> view = new WeakReference<>(null);
  private String place;
  private CurrentConditions conditions;

  public WeatherConditionsPresenter(ConditionsInteractor interactor, WeatherState state) {
    this.interactor = interactor;
  }

  public void attach(View view) {
    this.view = new WeakReference<>(view);
  }

  public void detach() {
    view = new WeakReference<>(null);
  }

  public void setLocation(LatLng location, boolean userInitiated) {
    final View view = this.view.get();
    if (view != null && userInitiated) {
      view.showMarker(location);
    }
    // Fetches whether or not a view is attached, so the stored place and conditions are still
    // updated. The presenter itself is passed as the receiver.
    interactor.fetchConditions(location, this);
  }

  /**
   * Does nothing until conditions have been shown.
   */
  public void openCurrentConditions() {
    final View view = this.view.get();
    if (view != null && place != null) {
      view.openCurrentConditions(place, conditions);
    }
  }

  @Override
  public void conditionsAvailable(String place, CurrentConditions conditions) {
    this.place = place;
    this.conditions = conditions;
    final View view = this.view.get();
    if (view != null) {
      view.showConditions(place, conditions);
    }
  }

  @Override
  public void conditionsFailed(Throwable error) {
    // Clearing the stored place makes openCurrentConditions do nothing after a failure, until a
    // later success sets it again.
    place = null;
    conditions = null;
    final View view = this.view.get();
    if (view != null) {
      view.showConditionsFailed();
    }
  }

  public interface View {
    void showConditions(String place, CurrentConditions conditions);

    void showConditionsFailed();

    void showMarker(LatLng location);

    void openCurrentConditions(String place, CurrentConditions conditions);
  }
}
