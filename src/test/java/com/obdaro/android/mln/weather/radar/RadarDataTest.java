/*
 * Drives the radar's data path against a MockWebServer. It covers WeatherOverlayTileProvider
 * fetching tiles, WeatherRadarPresenter and WeatherRadarInteractor.Impl building overlays from
 * WeatherDotComRadarService series, and WeatherConditionsPresenter combining the place and
 * conditions lookups. The views and receivers are TestApp recorders that share one calls list.
 * waitFor idles the main looper until results posted there arrive, and the server is shut down
 * after each test.
 */
package com.obdaro.android.mln.weather.radar;

import static com.obdaro.android.mln.TestApp.recorder;
import static com.obdaro.android.mln.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.weather.radar.conditions.WeatherConditionsPresenter;
import com.obdaro.android.mln.weather.radar.settings.RadarSettings;
import com.obdaro.android.mln.weather.radar.wsi.WeatherRadarPresenter;
import com.obdaro.android.mln.weather.radar.wsi.layers.WeatherOverlayTileProvider;
import com.obdaro.android.mln.weather.radar.wsi.layers.WeatherTileOverlay;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.WeatherDotComConditionsService;
import com.obdaro.mlndata.weather.WeatherDotComLocationDiscovery;
import com.obdaro.mlndata.weather.radar.RadarLayer;
import com.obdaro.mlndata.weather.radar.WeatherDotComRadarService;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import standin.weather.WeatherApiServer;

/**
 * The radar's data and conditions as the screen's parts fetch them, against a test server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarDataTest {
    /**
     * server.url starts the server on first use, and enqueued responses are served one per
     * request, in order.
     */
    private final MockWebServer server = new MockWebServer();
    private final List<List<Object>> calls = new ArrayList<>();
    // Fields, as the presenters hold their views weakly.
    private final WeatherRadarPresenter.View radarView = recorder(WeatherRadarPresenter.View.class, calls);
    private final WeatherConditionsPresenter.View conditionsView = recorder(WeatherConditionsPresenter.View.class, calls);

    /**
     * Runs after every test, failed ones included, so each test's server is closed.
     */
    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void tilesAreLoadedWithTheirXyzMadeTranslucentAndAFailureGivesNoTile() throws Exception {
        final Bitmap opaque = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        // A solid, fully opaque red image, so any alpha below 255 in the returned tile comes from
        // the provider.
        opaque.eraseColor(Color.RED);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        opaque.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        // The second tile request gets this 500, to exercise the failure path.
        server.enqueue(new MockResponse().setResponseCode(500));

        final Tile tile = tile(server.url("/v2/TileServer/tile?product=radar&ts=1"));
        // getTile(3, 5, 4) passes x, y and zoom, which the provider appends as xyz=3:5:4.
        assertEquals("/v2/TileServer/tile?product=radar&ts=1&xyz=3:5:4", server.takeRequest().getPath());
        assertEquals(256, tile.width);
        final Bitmap drawn = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        // The centre pixel's alpha drops from 255 to 153, so the tile comes back translucent.
        assertEquals(153, Color.alpha(drawn.getPixel(128, 128)));

        // A failed fetch returns NO_TILE rather than null or an exception.
        assertSame(TileProvider.NO_TILE, tile(server.url("/v2/TileServer/tile?product=radar&ts=2")));
    }

    @Test
    public void aFailingRadarServerReachesShowErrorWithoutACrash() {
        // One HTTP 503 and one body that is not JSON; both must reach showError with the same
        // message.
        for (MockResponse failure : List.of(new MockResponse().setResponseCode(503), new MockResponse().setBody("<html>down</html>"))) {
            server.enqueue(failure);
            // Clearing calls means the wait below sees only this round's calls.
            calls.clear();
            // Each round builds a fresh presenter, and the fetch follows attachView, so the wait
            // below covers the whole request.
            final WeatherRadarPresenter presenter = new WeatherRadarPresenter(
                    new WeatherContentChannel("atlanta", "Atlanta, GA", 33.749, -84.388), interactor(),
                    RadarSettings.Preferences.from(RuntimeEnvironment.getApplication(), RadarProvider.ProviderName.WSI));
            presenter.attachView(radarView);
            waitFor("showError", () -> calls.contains(List.of("showError", "Could not retrieve radar data")));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void observedLayersShowTheirNewestStepForecastsTheirFirstAndAnimationsAtMost20() {
        final WeatherRadarInteractor interactor = interactor();
        final WeatherRadarInteractor.Receiver receiver = recorder(WeatherRadarInteractor.Receiver.class, calls);
        // The series arrives unsorted. For the observed RADAR layer, the overlay handed to the
        // receiver, the call's argument at index 2, is the newest slice, 1700000600.
        server.enqueue(new MockResponse().setBody("{\"series\": [1700000600, 1700000000, 1700000300]}"));
        interactor.fetchOverlaySequence(RadarLayer.RADAR, receiver);
        waitFor("the radar overlay", () -> calls.size() == 1);
        assertEquals("1700000600", ((WeatherTileOverlay) calls.get(0).get(2)).getId());

        // TEMP is a forecast layer, so after sorting it takes the first slice, 1700000000, rather
        // than the newest, 7200.
        server.enqueue(new MockResponse().setBody("{\"series\": [1700003600, 1700000000, 1700007200]}"));
        interactor.fetchOverlaySequence(RadarLayer.TEMP, receiver);
        waitFor("the temperature overlay", () -> calls.size() == 2);
        final WeatherTileOverlay temperature = (WeatherTileOverlay) calls.get(1).get(2);
        assertEquals("1700000000", temperature.getId());
        assertEquals("temperature", temperature.getUrl().queryParameter("product"));

        // Builds 25 slices: 1700000000 plus 24 earlier ones 300 seconds apart, the oldest being
        // 1700000000 - 7200.
        final StringBuilder series = new StringBuilder("{\"series\": [1700000000");
        for (int slice = 1; slice <= 24; slice++) {
            series.append(", ").append(1700000000 - slice * 300);
        }
        server.enqueue(new MockResponse().setBody(series.append("]}").toString()));
        interactor.fetchAnimatedOverlaySequence(RadarLayer.RADAR, receiver);
        waitFor("the frames", () -> calls.size() == 3);
        final List<WeatherTileOverlay> frames = (List<WeatherTileOverlay>) calls.get(2).get(1);
        // Only the 20 newest of the 25 slices are kept, oldest first. They run from 1700000000 -
        // 19 * 300 = 1699994300 up to 1700000000, and the frame list is the call's argument at
        // index 1.
        assertEquals(20, frames.size());
        assertEquals(Long.toString(1700000000 - 19 * 300), frames.get(0).getId());
        assertEquals("1700000000", frames.get(19).getId());

        // A one-slice series for a forecast layer still yields a frame, and its URL keeps the
        // temperature product.
        server.enqueue(new MockResponse().setBody("{\"series\": [1700000000]}"));
        interactor.fetchAnimatedOverlaySequence(RadarLayer.TEMP, receiver);
        waitFor("the temperature frames", () -> calls.size() == 4);
        assertEquals("temperature", ((List<WeatherTileOverlay>) calls.get(3).get(1)).get(0).getUrl().queryParameter("product"));
    }

    @Test
    public void conditionsFailuresShowAndTheNewestPointWins() throws Exception {
        // A 500 is queued for each lookup, and the view must receive nothing but
        // showConditionsFailed.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(500));
        WeatherConditionsPresenter presenter = presenter(server.url("/"));
        presenter.attach(conditionsView);
        presenter.setLocation(new LatLng(33.749, -84.388), false);
        waitFor("the failure", () -> calls.equals(List.of(List.of("showConditionsFailed"))));

        // The second half switches to the local weather API server, so both points get successful
        // answers.
        WeatherApiServer.start();
        calls.clear();
        presenter = presenter(HttpUrl.get("http://localhost:" + WeatherApiServer.PORT + "/"));
        presenter.attach(conditionsView);
        // Two points set back to back. Only the newest point's conditions may reach the view,
        // formatted from (-30, -40) as 30.00°S, 40.00°W.
        presenter.setLocation(new LatLng(10, 20), true);
        presenter.setLocation(new LatLng(-30, -40), false);
        waitFor("the conditions", () -> calls.size() == 2);
        // The pause and a second wait check that the earlier point's answer does not arrive late
        // as a third call.
        Thread.sleep(200);
        waitFor("nothing more", () -> calls.size() == 2);
        assertEquals("showMarker", calls.get(0).get(0));
        assertEquals(List.of("showConditions", "30.00°S, 40.00°W"), calls.get(1).subList(0, 2));
    }

    /**
     * The radar service points at the test server and shares the app's network service with the
     * interactor.
     */
    private WeatherRadarInteractor interactor() {
        return new WeatherRadarInteractor.Impl(
                new WeatherDotComRadarService(MobileLocalNews.getNetworkService(), server.url("/")),
                MobileLocalNews.getNetworkService());
    }

    /**
     * The place lookup and the conditions service share the same base URL, so one server answers
     * both.
     */
    private static WeatherConditionsPresenter presenter(HttpUrl api) {
        return new WeatherConditionsPresenter(new ConditionsInteractor.Impl(
                new WeatherDotComLocationDiscovery(MobileLocalNews.getNetworkService(), api),
                new WeatherDotComConditionsService(MobileLocalNews.getNetworkService(), api)),
                MobileLocalNews.getWeatherModule().getState());
    }

    private static Tile tile(HttpUrl url) throws Exception {
        // Each call builds a new provider and a new single-thread executor. get() blocks until the
        // tile or NO_TILE comes back.
        final TileProvider provider = new WeatherOverlayTileProvider(RuntimeEnvironment.getApplication(),
                WeatherTileOverlay.builder().url(url).build());
        // The map asks for tiles off the main thread, as Picasso requires.
        return Executors.newSingleThreadExecutor().submit(() -> provider.getTile(3, 5, 4)).get();
    }
}
