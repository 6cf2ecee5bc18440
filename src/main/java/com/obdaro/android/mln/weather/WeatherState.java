package com.obdaro.android.mln.weather;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

/**
 * The weather the user chose to follow: the id of the chosen weather channel.
 */
public class WeatherState {
    private static final String KEY_CHANNEL_ID = "channel_id";
    private final SharedPreferences preferences;

    public WeatherState(Context context) {
        preferences = context.getSharedPreferences("weather_state", Context.MODE_PRIVATE);
    }

    @Nullable
    public String getChannelId() {
        return preferences.getString(KEY_CHANNEL_ID, null);
    }

    public void setChannelId(String channelId) {
        preferences.edit().putString(KEY_CHANNEL_ID, channelId).apply();
    }
}
