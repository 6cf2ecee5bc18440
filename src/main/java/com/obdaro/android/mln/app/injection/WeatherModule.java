/*
 * Builds the weather parts once from the app context and the shared network. The radar service,
 * place lookup and conditions service all use one API base URL read from resources. WeatherState
 * keeps the chosen channel in preferences. Each getter returns the same instance on every call.
 */
package com.obdaro.android.mln.app.injection;

import android.content.Context;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.weather.WeatherState;
import com.obdaro.android.mln.weather.radar.RadarProvider;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.weather.WeatherDotComConditionsService;
import com.obdaro.mlndata.weather.WeatherDotComLocationDiscovery;
import com.obdaro.mlndata.weather.radar.WeatherDotComRadarService;

import okhttp3.HttpUrl;

/**
 * The weather screens' parts, all talking to the weather API named by the weather_api_url setting.
 */
public class WeatherModule {
    private final RadarProvider radarProvider;
    private final WeatherDotComLocationDiscovery discovery;
    private final WeatherDotComConditionsService service;
    private final WeatherState state;

    public WeatherModule(Context context, OkNetwork network) {
        // HttpUrl.get throws IllegalArgumentException if the resource is not a valid http or https
        // URL, so a bad setting fails here, in the constructor.
        final HttpUrl apiUrl = HttpUrl.get(context.getString(R.string.weather_api_url));
        radarProvider = new RadarProvider.Wsi(new WeatherDotComRadarService(network, apiUrl));
        discovery = new WeatherDotComLocationDiscovery(network, apiUrl);
        service = new WeatherDotComConditionsService(network, apiUrl);
        state = new WeatherState(context);
    }

    public RadarProvider getRadarProvider() {
        return radarProvider;
    }

    public WeatherDotComLocationDiscovery getDiscovery() {
        return discovery;
    }

    public WeatherDotComConditionsService getService() {
        return service;
    }

    public WeatherState getState() {
        return state;
    }
}
