/*
 * Robolectric tests that launch MainActivity through TestApp and check the radar screen against a
 * local weather API server. The class starts that server once, and its request log is emptied
 * before each test. Each test drives views directly with clicks, item clicks and raw touch events.
 * It lets posted work run by idling the main looper or by a waitFor on a condition, then reads the
 * map's camera, overlays and markers and the views' drawables and text. Several tests call
 * launch() again to check that a choice survives a restart.
 */
package com.obdaro.android.mln.weather.radar;

import static com.obdaro.android.mln.TestApp.launch;
import static com.obdaro.android.mln.TestApp.map;
import static com.obdaro.android.mln.TestApp.visibleOverlays;
import static com.obdaro.android.mln.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obdaro.android.mln.MainActivity;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.weather.location.ChannelSelectionActivity;
import com.obdaro.android.mln.weather.radar.conditions.CurrentConditionsActivity;
import com.obdaro.android.mln.weather.radar.wsi.WeatherRadarFragment;
import com.obdaro.android.mln.weather.radar.wsi.WeatherRadarPresenter;
import com.obdaro.android.mln.weather.radar.wsi.layers.WeatherTileOverlay;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import standin.weather.WeatherApiServer;

/**
 * The radar screen as the launcher opens it: one test for each thing it does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarScreenTest {

    @BeforeClass
    public static void startWeatherApi() throws IOException {
        // start() returns at once when the server already runs, so any test class calling it
        // shares one server on the fixed port.
        WeatherApiServer.start();
    }

    @Before
    public void clearRequests() {
        // Without this, a tile asked for by an earlier test would satisfy this test's waitFor on
        // requested() at once.
        WeatherApiServer.REQUESTS.clear();
    }

    @Test
    public void opensOnTheChannelWithTheRadarOverlayItsLegendAndPlay() {
        final MainActivity activity = launch();
        final GoogleMap map = map(activity);

        // The stub MapView asks for the tile under the camera target. At zoom 7 the point 33.749,
        // −84.388 lies at x ≈ 95.612 / 360 × 128 ≈ 33.99 and y ≈ 51.24 in tiles, so the key is
        // 33:51:7.
        waitFor("the radar tile", () -> requested("/v2/TileServer/tile?product=radar&ts=", "xyz=33:51:7"));
        assertCamera(map, 33.749, -84.388);
        assertEquals(7f, map.getCameraPosition().zoom, 0f);
        assertEquals(1, visibleOverlays(map).size());
        assertLegend(activity, R.drawable.legend_radar);
        assertEquals(R.drawable.icon_radar_play, drawableOf(activity, R.id.action_button));
        assertTrue(activity.findViewById(R.id.action_button).isShown());

        // A fragment that outlives its view sets up the new view's map as well.
        activity.getSupportFragmentManager().beginTransaction().detach(radar(activity)).commitNow();
        // Detaching removes the fragment's view and its MapView, so the map is looked up again
        // after attach; the earlier map object no longer belongs to the screen.
        activity.getSupportFragmentManager().beginTransaction().attach(radar(activity)).commitNow();
        waitFor("an overlay on the new map", () -> !visibleOverlays(map(activity)).isEmpty());
        assertCamera(map(activity), 33.749, -84.388);
    }

    @Test
    public void theLayerPickerShowsTheChosenLayerAndKeepsIt() {
        MainActivity activity = launch();
        ListView picker = openLayerPicker(activity);
        // The picker lists 10 layers, and at first the checked one is Radar.
        assertEquals(10, picker.getCount());
        assertEquals("Radar", picker.getItemAtPosition(picker.getCheckedItemPosition()));

        // Item 6 is the layer whose tiles the app then asks for with product=temperature, which
        // the waitFor checks.
        picker.performItemClick(null, 6, 6);
        waitFor("the temperature tile", () -> requested("/v2/TileServer/tile?product=temperature&ts="));
        // Idling one second lets main-looper work posted with delays up to then run before the
        // overlay and legend are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, visibleOverlays(map(activity)).size());
        assertLegend(activity, R.drawable.legend_temp);
        assertFalse(activity.findViewById(R.id.action_button).isShown());

        // After a restart Temperature is back; Clouds has no legend.
        activity = launch();
        assertLegend(activity, R.drawable.legend_temp);
        picker = openLayerPicker(activity);
        assertEquals("Temperature", picker.getItemAtPosition(picker.getCheckedItemPosition()));
        // Item 1 is the layer whose tiles are asked for with product=clouds.
        picker.performItemClick(null, 1, 1);
        waitFor("the clouds tile", () -> requested("/v2/TileServer/tile?product=clouds&ts="));
        assertEquals(View.GONE, activity.findViewById(R.id.legend).getVisibility());
    }

    @Test
    public void playAnimatesTheRadarFramesADragShowsStaticRadarAndPauseStopsIt() {
        final MainActivity activity = launch();
        final GoogleMap map = map(activity);
        // The one visible overlay at launch is the static radar; it is kept to check when it is
        // hidden and shown again.
        final TileOverlay staticRadar = visibleOverlays(map).get(0);

        activity.findViewById(R.id.action_button).performClick();
        // The 21 overlays are the static radar plus 20 frames, and the progress maximum of 19 is
        // the last frame's index; until the frames load, the button shows an hourglass.
        waitFor("the frames", () -> map.getTileOverlays().size() == 21);
        final ProgressBar progress = activity.findViewById(R.id.animation_progress);
        assertEquals(19, progress.getMax());
        assertEquals(R.drawable.hourglass_empty_white_24, drawableOf(activity, R.id.action_button));

        // 20 frames of 200 ms make the loading pass; then each frame shows at the chosen opacity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4300));
        // 4300 ms passes the 4000 ms loading pass by 300 ms, so playback has begun. A transparency
        // of 0.3 means each frame is drawn at opacity 0.7.
        assertEquals(R.drawable.icon_radar_pause, drawableOf(activity, R.id.action_button));
        assertFalse(staticRadar.isVisible());
        assertEquals(1, visibleOverlays(map).size());
        assertEquals(0.3f, visibleOverlays(map).get(0).getTransparency(), 1e-6f);
        assertTrue(progress.getProgress() > 0);

        final View frame = activity.findViewById(R.id.touchableFrame);
        // A press at 100,100 moved to 300,300 is a drag across the frame; while it lasts, only the
        // static radar shows.
        touch(frame, MotionEvent.ACTION_DOWN, 100);
        touch(frame, MotionEvent.ACTION_MOVE, 300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(staticRadar), visibleOverlays(map));
        touch(frame, MotionEvent.ACTION_UP, 300);
        // After the finger lifts, playback resumes within 4500 ms: the static radar is hidden
        // again and one frame shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertFalse(staticRadar.isVisible());
        assertEquals(1, visibleOverlays(map).size());

        // A second click pauses, leaving the static radar alone and bringing back the play icon.
        activity.findViewById(R.id.action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(staticRadar), visibleOverlays(map));
        assertEquals(R.drawable.icon_radar_play, drawableOf(activity, R.id.action_button));

        // New frames, once the cached ones expire, take the old frames' place on the map.
        final WeatherTileOverlay newFrame = WeatherTileOverlay.builder().url(HttpUrl.get("http://localhost:" + WeatherApiServer.PORT + "/v2/TileServer/tile?product=radar&ts=1")).build();
        ((WeatherRadarFragment) radar(activity)).setAnimatedOverlays(WeatherRadarPresenter.Layer.ANIMATED_RADAR, List.of(newFrame), 0.7f);
        // The two overlays are the static radar and the single new frame, so all 20 earlier frames
        // are gone from the map.
        assertEquals(2, map.getTileOverlays().size());
    }

    @Test
    public void mapSettingsChangeTheMapTypeAndOpacityAndAreKept() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.weather_radar_settings);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's view holds the map-type RadioGroup as child 0 and the opacity SeekBar as
        // child 2; radio child 1 gives satellite.
        final ViewGroup settings = (ViewGroup) radar(activity).getChildFragmentManager()
                .findFragmentByTag("TAG_MAP_SETTINGS_PICKER").getView();
        ((RadioGroup) settings.getChildAt(0)).getChildAt(1).performClick();
        ((SeekBar) settings.getChildAt(2)).setProgress(40);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(activity).getMapType());
        // SeekBar progress 40 yields transparency 0.6, which the stub map draws at alpha (1 − 0.6)
        // × 255 ≈ 102.
        assertEquals(0.6f, visibleOverlays(map(activity)).get(0).getTransparency(), 1e-6f);

        activity = launch();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(activity).getMapType());
        assertEquals(0.6f, visibleOverlays(map(activity)).get(0).getTransparency(), 1e-6f);
    }

    @Test
    public void theConditionsWidgetFollowsTheMapAndALongPressAndOpensTheConditions() {
        final MainActivity activity = launch();
        final ViewGroup widget = activity.findViewById(R.id.conditions_widget);
        final ViewGroup conditions = (ViewGroup) widget.getChildAt(0);
        // The server formats the channel's point 33.749, −84.388 as 33.75°N, 84.39°W.
        waitFor("the channel's conditions", () -> text(conditions, 0).equals("33.75°N, 84.39°W"));
        // The server derives this from the point. The temperature is round(100 − 30.37 − 4.39) =
        // 65. The phrase index is floor(337.49 − 843.88) = −507, whose floorMod by 6 is 3, Light
        // Rain.
        assertEquals("65°F Light Rain", text(conditions, 1));

        final View frame = activity.findViewById(R.id.touchableFrame);
        touch(frame, MotionEvent.ACTION_DOWN, 10);
        // Holding the press for a second, past the gesture detector's long-press delay, makes the
        // stub MapView report a long click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(frame, MotionEvent.ACTION_UP, 10);
        final GoogleMap map = map(activity);
        assertEquals(1, map.getMarkers().size());
        final LatLng pressed = map.getMarkers().get(0).getPosition();
        // 10,10 lies above and left of the view's centre, so the pressed point is north and west
        // of the camera target.
        assertTrue(pressed.latitude > 33.749 && pressed.longitude < -84.388);
        // The longitude is negative, so it is negated to match the °W text the server builds.
        final String place = String.format(Locale.US, "%.2f°N, %.2f°W", pressed.latitude, -pressed.longitude);
        waitFor("the pressed point's conditions", () -> text(conditions, 0).equals(place));

        conditions.performClick();
        final Intent opened = shadowOf(activity).getNextStartedActivity();
        // The recorded intent is built into a real CurrentConditionsActivity so that its first
        // text can be compared with the widget's two lines.
        final ViewGroup screen = Robolectric.buildActivity(CurrentConditionsActivity.class, opened)
                .setup().get().findViewById(android.R.id.content);
        assertEquals(place + "\n" + text(conditions, 1), text(screen, 0));
    }

    @Test
    public void aChosenLocationMovesTheRadarAndIsKept() {
        MainActivity activity = launch();
        ((ViewGroup) activity.findViewById(R.id.conditions_widget)).getChildAt(1).performClick();
        // Child 1 of the widget starts the channel selection for a result, which Robolectric
        // records instead of running.
        final ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        final ChannelSelectionActivity selection = Robolectric.buildActivity(ChannelSelectionActivity.class, request.intent).setup().get();
        final ListView channels = (ListView) ((ViewGroup) selection.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Savannah, GA", channels.getItemAtPosition(2));
        channels.performItemClick(null, 2, 2);
        assertTrue(selection.isFinishing());

        // The selection's result code goes back to MainActivity with no data intent, and the
        // camera then sits at Savannah's coordinates.
        shadowOf(activity).receiveResult(request.intent, shadowOf(selection).getResultCode(), null);
        assertCamera(map(activity), 32.0809, -81.0912);
        activity = launch();
        assertCamera(map(activity), 32.0809, -81.0912);
    }

    @Test
    public void aGivenChannelIsShownWithoutConditionsWhenTracked() {
        MainActivity activity = launch();
        // A fragment made for a channel id shows that channel's point and hides the conditions
        // widget.
        showRadarFor(activity, "macon");
        assertCamera(map(activity), 32.8407, -83.6324);
        assertEquals(View.GONE, activity.findViewById(R.id.conditions_widget).getVisibility());

        showRadarFor(activity, "nowhere");
        // The id nowhere gives the same camera target as a plain launch.
        assertCamera(map(activity), 33.749, -84.388);
    }

    /**
     * The main looper is idled because the stub MapView posts the map to onMapReady instead of
     * handing it over at once.
     */
    private static void showRadarFor(MainActivity activity, String channelId) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, WeatherRadarFragment.newInstance(channelId)).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The radar fragment sits in the content container; tests cast it to WeatherRadarFragment
     * where they need its methods.
     */
    private static Fragment radar(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * The picker appears as a child fragment only after the looper idles; its root view is the
     * list.
     */
    private static ListView openLayerPicker(MainActivity activity) {
        activity.findViewById(R.id.layer_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) radar(activity).getChildFragmentManager().findFragmentByTag("TAG_MAP_LAYER_PICKER").getView();
    }

    /**
     * True when any logged request starts with parts[0] and, when given, ends with parts[1]; with
     * one part, the empty suffix always matches. Streaming a synchronized list needs a lock on the
     * list, because server threads may add to it meanwhile.
     */
    private static boolean requested(String... parts) {
        synchronized (WeatherApiServer.REQUESTS) {
            return WeatherApiServer.REQUESTS.stream()
                    .anyMatch(request -> request.startsWith(parts[0]) && request.endsWith(parts.length > 1 ? parts[1] : ""));
        }
    }

    /**
     * The 1e-9 tolerance means the camera must sit on the given point itself, not near it.
     */
    private static void assertCamera(GoogleMap map, double latitude, double longitude) {
        assertEquals(latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(longitude, map.getCameraPosition().target.longitude, 1e-9);
    }

    private static void assertLegend(MainActivity activity, int legend) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.legend).getVisibility());
        assertEquals(legend, drawableOf(activity, R.id.legend));
    }

    /**
     * Robolectric's drawable shadow records the resource id a drawable was made from, so ids are
     * compared rather than images.
     */
    private static int drawableOf(MainActivity activity, int imageViewId) {
        return shadowOf(((ImageView) activity.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
    }

    private static String text(ViewGroup group, int child) {
        return ((TextView) group.getChildAt(child)).getText().toString();
    }

    /**
     * Each event puts x and y at the same position, so a DOWN then a MOVE at a new position is a
     * diagonal drag.
     */
    private static void touch(View view, int action, float position) {
        final long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, position, position, 0));
    }
}
