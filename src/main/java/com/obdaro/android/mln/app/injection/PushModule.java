/*
 * Holds one PushManager whose mutable weather channel manager is shared across the app.
 * MobileLocalNews fills that manager at startup, and the weather screens read their channel list
 * from it.
 */
package com.obdaro.android.mln.app.injection;

import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;

/**
 * Holds the channels the app follows.
 */
public class PushModule {
    private final PushManager pushManager = new PushManager();

    public PushManager getPushManager() {
        return pushManager;
    }

    public static class PushManager {
        public final ChannelManager.Mutable<WeatherContentChannel> weatherManager = new ChannelManager.Mutable<>();
    }
}
