package com.obdaro.android.mln.weather.radar;

import static com.obdaro.android.mln.TestApp.map;
import static com.obdaro.android.mln.TestApp.visibleOverlays;
import static com.obdaro.android.mln.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.obdaro.android.mln.MainActivity;
import com.obdaro.android.mln.R;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;

import standin.weather.WeatherApiServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarScreenTest {

    @BeforeClass
    public static void startWeatherApi() throws IOException {
        WeatherApiServer.start();
    }

    @Before
    public void clearRequests() {
        WeatherApiServer.REQUESTS.clear();
    }

    @Test
    public void opensOnTheChannelWithTheRadarOverlayItsLegendAndPlay() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GoogleMap map = map(activity);

        waitFor("the radar tile", () -> WeatherApiServer.REQUESTS.stream()
                .anyMatch(request -> request.startsWith("/v2/TileServer/tile?product=radar&ts=") && request.endsWith("xyz=33:51:7")));
        assertEquals(33.749, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-84.388, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(7f, map.getCameraPosition().zoom, 0f);
        assertEquals(1, visibleOverlays(map).size());
        final ImageView legend = activity.findViewById(R.id.legend);
        assertEquals(View.VISIBLE, legend.getVisibility());
        assertEquals(R.drawable.legend_radar, shadowOf(legend.getDrawable()).getCreatedFromResId());
        final ImageView actionButton = activity.findViewById(R.id.action_button);
        assertEquals(R.drawable.icon_radar_play, shadowOf(actionButton.getDrawable()).getCreatedFromResId());
        assertTrue(actionButton.isShown());
    }
}
