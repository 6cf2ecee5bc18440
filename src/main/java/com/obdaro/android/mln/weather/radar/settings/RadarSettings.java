/*
 * Reads and writes the radar screen's map type, overlay opacity and primary layer through
 * SharedPreferences. Preferences.from opens a private preferences file named after the provider's
 * enum constant, so each provider keeps its own values. When nothing is stored, each getter
 * returns a default: a STANDARD map, 0.7 opacity and a null layer. Each setter writes one key with
 * apply(), which updates the in-memory values at once and writes to disk in the background, so a
 * getter called right after a setter sees the new value.
 */
package com.obdaro.android.mln.weather.radar.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.obdaro.android.mln.weather.radar.RadarProvider;

/**
 * The radar's map type, overlay opacity and primary layer.
 */
public interface RadarSettings {
  MapType getMapType();

  void setMapType(MapType mapType);

  float getOpacity();

  void setOpacity(float opacity);

  /**
   * Null until a layer is chosen.
   */
  @Nullable
  String getPrimaryLayerCode();

  void setPrimaryLayerCode(String code);

  /**
   * Kept in SharedPreferences, one file per provider.
   */
  class Preferences implements RadarSettings {
    private static final String KEY_MAP_TYPE = "map_type";
    private static final String KEY_OPACITY = "opacity";
    private static final String KEY_PRIMARY_LAYER = "primary_layer";
    private final SharedPreferences preferences;

    private Preferences(SharedPreferences preferences) {
      this.preferences = preferences;
    }

    public static Preferences from(Context context, RadarProvider.ProviderName provider) {
      // For the WSI provider the file is radar_settings_WSI, because the enum's name() is
      // appended.
      return new Preferences(context.getSharedPreferences("radar_settings_" + provider.name(), Context.MODE_PRIVATE));
    }

    @Override
    public MapType getMapType() {
      // The type is stored as the constant's name and parsed back with valueOf. Renaming or
      // removing a MapType constant therefore makes an already stored name throw
      // IllegalArgumentException here.
      return MapType.valueOf(preferences.getString(KEY_MAP_TYPE, MapType.STANDARD.name()));
    }

    @Override
    public void setMapType(MapType mapType) {
      preferences.edit().putString(KEY_MAP_TYPE, mapType.name()).apply();
    }

    @Override
    public float getOpacity() {
      return preferences.getFloat(KEY_OPACITY, 0.7f);
    }

    @Override
    public void setOpacity(float opacity) {
      preferences.edit().putFloat(KEY_OPACITY, opacity).apply();
    }

    @Nullable
    @Override
    public String getPrimaryLayerCode() {
      return preferences.getString(KEY_PRIMARY_LAYER, null);
    }

    @Override
    public void setPrimaryLayerCode(String code) {
      // A null code removes the key, so getPrimaryLayerCode goes back to returning null.
      preferences.edit().putString(KEY_PRIMARY_LAYER, code).apply();
    }
  }
}
