/*
 * Implements the presenter's View interface on top of the radar widget and the marker manager.
 * Results become widget text through the shared conditions_format string, and marker moves go to
 * the manager. Opening the full conditions passes the same formatted text to
 * CurrentConditionsActivity.
 */
package com.obdaro.android.mln.weather.radar.conditions;

import android.content.Context;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.mlndata.weather.WeatherDotComConditionsService.CurrentConditions;
import com.google.android.gms.maps.model.LatLng;

/**
 * The conditions presenter's view: the widget on the radar and the marker on its map.
 */
public class RadarConditionsViewHolder implements WeatherConditionsPresenter.View {
  private final RadarConditionsView view;
  private final GoogleMapMarkerManager markerManager;

  public RadarConditionsViewHolder(RadarConditionsView view, GoogleMapMarkerManager markerManager) {
    this.view = view;
    this.markerManager = markerManager;
  }

  public void setShowing(boolean showing) {
    view.setVisibility(showing ? View.VISIBLE : View.GONE);
    // Each show or hide resets the widget to an empty place and the loading text, so old
    // conditions are not shown when the widget appears again.
    view.show("", view.getContext().getString(R.string.conditions_loading));
  }

  public void setListener(RadarConditionsView.ConditionsListener listener) {
    view.setListener(listener);
  }

  @Override
  public void showConditions(String place, CurrentConditions conditions) {
    view.show(place, format(view.getContext(), conditions));
  }

  @Override
  public void showConditionsFailed() {
    view.show("", view.getContext().getString(R.string.conditions_failed));
  }

  @Override
  public void showMarker(LatLng location) {
    markerManager.showMarker(location);
  }

  @Override
  public void openCurrentConditions(String place, CurrentConditions conditions) {
    final Context context = view.getContext();
    // The view's context both formats the text and starts the activity.
    context.startActivity(CurrentConditionsActivity.newIntent(context, place, format(context, conditions)));
  }

  private static String format(Context context, CurrentConditions conditions) {
    // The format resource gets the temperature and then the phrase as its two arguments.
    return context.getString(R.string.conditions_format, conditions.getTemperature(), conditions.getPhrase());
  }
}
