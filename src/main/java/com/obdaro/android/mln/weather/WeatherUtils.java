package com.obdaro.android.mln.weather;

import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.google.common.collect.Iterables;

public final class WeatherUtils {
    private WeatherUtils() {
    }

    /**
     * The tracked channel the state names, else the first tracked one. It is the manager's own
     * instance, so callers may compare channels by identity.
     */
    public static WeatherContentChannel resolveWeatherContentChannel(WeatherState state,
                                                                     ChannelManager.Mutable<WeatherContentChannel> weatherManager) {
        final String channelId = state.getChannelId();
        if (channelId != null && weatherManager.isTrackingChannel(channelId)) {
            return weatherManager.getSubscription(channelId).channel;
        }
        return Iterables.getFirst(weatherManager.getTrackedChannels(), null);
    }
}
