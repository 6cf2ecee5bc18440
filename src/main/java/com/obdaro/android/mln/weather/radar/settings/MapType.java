/*
 * The three map styles that RadarSettings stores by their constant name.
 */
package com.obdaro.android.mln.weather.radar.settings;

public enum MapType {
  STANDARD,
  SATELLITE,
  HYBRID
}
