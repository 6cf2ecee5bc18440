package com.obdaro.android.mln;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.TileOverlay;

import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the map behind a screen, and waiting while the main looper runs.
 */
public final class TestApp {
    private TestApp() {
    }

    /**
     * Starts the app as its launcher does and waits for the radar's first overlay.
     */
    public static MainActivity launch() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("an overlay on the map", () -> !visibleOverlays(map(activity)).isEmpty());
        return activity;
    }

    public static GoogleMap map(Activity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapview)).getMapAsync(ready -> map[0] = ready);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    public static List<TileOverlay> visibleOverlays(GoogleMap map) {
        final List<TileOverlay> visible = new ArrayList<>();
        for (TileOverlay overlay : map.getTileOverlays()) {
            if (overlay.isVisible()) {
                visible.add(overlay);
            }
        }
        return visible;
    }

    /**
     * A T that adds each call made on it to calls: the method's name, then its arguments.
     */
    public static <T> T recorder(Class<T> type, List<List<Object>> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            final List<Object> call = new ArrayList<>();
            call.add(method.getName());
            call.addAll(args == null ? List.of() : Arrays.asList(args));
            calls.add(call);
            return null;
        }));
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        final long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("Timed out waiting for " + what);
    }
}
