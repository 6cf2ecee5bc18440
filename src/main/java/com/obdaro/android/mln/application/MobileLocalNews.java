/*
 * Builds the app's shared parts in onCreate and hands them out through static getters. These parts
 * are a logging tree, the theme tinter, a UTC clock, one OkHttp-backed network whose client also
 * backs Picasso's downloader, the weather module and the push module. The push module's weather
 * manager is then filled from a raw JSON resource, so the tracked channel list is ready before any
 * screen reads it. Every getter returns null until onCreate has assigned its field.
 */
package com.obdaro.android.mln.application;

import android.app.Application;

import androidx.core.content.ContextCompat;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.common.io.CharStreams;
import com.newscycle.android.mln.views.utils.AppThemeTinter;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;
import org.threeten.bp.Clock;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;

import timber.log.Timber;

/**
 * Creates the app's parts once and hands them out.
 */
public class MobileLocalNews extends Application {
    private static AppThemeTinter appThemeTinter;
    private static Clock clock;
    private static OkNetwork networkService;
    private static WeatherModule weatherModule;
    private static PushModule pushModule;
    // Picasso's singleton can be set once per class loader, which may outlive one Application.
    private static boolean picassoInstalled = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Plants the debug tree only when no tree is planted yet, so a repeated onCreate in the
        // same process does not log each line twice.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        appThemeTinter = new AppThemeTinter(ContextCompat.getColor(this, R.color.theme_color));
        clock = Clock.systemUTC();
        networkService = new OkNetwork(new OkHttpClient());
        // Picasso.setSingletonInstance throws IllegalStateException if a singleton already exists,
        // so this flag keeps it from being called a second time.
        if (!picassoInstalled) {
            Picasso.setSingletonInstance(new Picasso.Builder(this)
                    .downloader(new OkHttp3Downloader(networkService.getClient()))
                    .build());
            picassoInstalled = true;
        }
        weatherModule = new WeatherModule(this, networkService);
        pushModule = new PushModule();
        // Must come after pushModule is created. A failure while loading throws, which stops
        // startup.
        loadWeatherChannels(pushModule.getPushManager().weatherManager);
    }

    /**
     * Reads a JSON array of objects, each with id, name, latitude and longitude, and tracks one
     * WeatherContentChannel per entry under its id. For example,
     * {"id":"a","name":"A","latitude":1.5,"longitude":2.5} is tracked as channel a. A missing key
     * or malformed JSON raises JSONException, and every exception, including I/O errors, is
     * rethrown as IllegalStateException.
     */
    private void loadWeatherChannels(ChannelManager.Mutable<WeatherContentChannel> weatherManager) {
        try (Reader reader = new InputStreamReader(getResources().openRawResource(R.raw.weather_channels), StandardCharsets.UTF_8)) {
            final JSONArray channels = new JSONArray(CharStreams.toString(reader));
            for (int i = 0; i < channels.length(); i++) {
                final JSONObject channel = channels.getJSONObject(i);
                final String id = channel.getString("id");
                weatherManager.track(id, new WeatherContentChannel(id, channel.getString("name"),
                        channel.getDouble("latitude"), channel.getDouble("longitude")));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to load the weather channels", e);
        }
    }

    public static AppThemeTinter getAppThemeTinter() {
        return appThemeTinter;
    }

    public static Clock getClock() {
        return clock;
    }

    public static OkNetwork getNetworkService() {
        return networkService;
    }

    public static WeatherModule getWeatherModule() {
        return weatherModule;
    }

    public static PushModule getPushModule() {
        return pushModule;
    }
}
