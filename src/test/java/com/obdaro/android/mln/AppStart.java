/*
 * Runs the whole app to produce output to look at rather than results to assert. It starts the
 * local weather API server, launches MainActivity through TestApp, and keeps idling the main
 * looper for two more seconds. It then saves a PNG of the window and prints the channel, camera,
 * layer, legend, buttons, conditions and overlays. The only failures it can report come from
 * TestApp's waits timing out.
 */
package com.obdaro.android.mln;

import static com.obdaro.android.mln.TestApp.map;
import static com.obdaro.android.mln.TestApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.weather.WeatherUtils;
import com.obdaro.android.mln.weather.radar.RadarProvider;
import com.obdaro.android.mln.weather.radar.settings.RadarSettings;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.weather.WeatherApiServer;

/**
 * The app's start (README): the weather API stand-in on localhost, then the launcher under
 * Robolectric with native graphics. It writes target/radar-screen.png and prints what the screen
 * shows. Its name is no test's, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        WeatherApiServer.start();
        final MainActivity activity = TestApp.launch();
        // The fixed deadline gives tile and conditions requests time to land. waitFor idles the
        // main looper throughout, which a plain sleep would not, and two seconds stays well inside
        // its ten-second limit.
        final long drawn = System.currentTimeMillis() + 2000;
        waitFor("the tiles and conditions", () -> System.currentTimeMillis() > drawn);

        final View window = activity.getWindow().getDecorView();
        // The bitmap is sized to the decor view, so the whole window is captured, action bar
        // included.
        final Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/radar-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        final GoogleMap map = map(activity);
        // Reads the WSI provider's saved layer. A null result means none was chosen, and the print
        // below labels that case as RADAR.
        final String layer = RadarSettings.Preferences.from(activity, RadarProvider.ProviderName.WSI).getPrimaryLayerCode();
        System.out.println("Screenshot: target/radar-screen.png");
        // The channel is the one WeatherUtils resolves from the weather module's state and the
        // push manager's weather manager. It is printed with the map camera's target, zoom and map
        // type.
        System.out.println("Channel: " + WeatherUtils.resolveWeatherContentChannel(MobileLocalNews.getWeatherModule().getState(),
                MobileLocalNews.getPushModule().getPushManager().weatherManager).getName() + " at " + map.getCameraPosition().target
                + ", zoom " + map.getCameraPosition().zoom + ", map type " + map.getMapType());
        System.out.println("Layer: " + (layer == null ? "RADAR (none saved)" : layer));
        System.out.println("Legend: " + image(activity, R.id.legend));
        System.out.println("Action button: " + image(activity, R.id.action_button) + "; layer button: " + image(activity, R.id.layer_button));
        System.out.println("Settings item in the action bar: " + (window.findViewById(R.id.weather_radar_settings) != null));
        // The conditions widget's first child is taken to hold the place label at index 0 and the
        // conditions text at index 1. These casts throw ClassCastException if that layout changes.
        final TextView place = (TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.conditions_widget)).getChildAt(0)).getChildAt(0);
        final TextView conditions = (TextView) ((ViewGroup) place.getParent()).getChildAt(1);
        System.out.println("Conditions: " + place.getText() + ": " + conditions.getText());
        for (TileOverlay overlay : map.getTileOverlays()) {
            System.out.println("Overlay: visible " + overlay.isVisible() + ", transparency " + overlay.getTransparency());
        }
    }

    /**
     * Names the drawable resource an ImageView shows, using Robolectric's record of the resource
     * id it was created from. It returns "not shown" when the view or an ancestor is not visible,
     * or when the view has no drawable.
     */
    private static String image(MainActivity activity, int id) {
        final ImageView view = activity.findViewById(id);
        final Drawable drawable = view.getDrawable();
        return !view.isShown() || drawable == null ? "not shown"
                : activity.getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }
}
