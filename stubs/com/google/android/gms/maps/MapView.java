// Stand-in for the Google Maps SDK (not served here): see README.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A plain map: a background per map type, the tile under the camera target of each visible
 * overlay (asked of its TileProvider off the main thread), and markers as dots. A long press
 * reports the pressed point, in Web Mercator around the camera target.
 */
public class MapView extends FrameLayout {
    private static final int TILE_SIZE_DP = 256;

    private final GoogleMap map = new GoogleMap(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService tileLoader = Executors.newSingleThreadExecutor();
    private final Map<TileOverlay, String> requestedTiles = new HashMap<>();
    private final Map<TileOverlay, Bitmap> loadedTiles = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (map.longClickListener != null) {
                    map.longClickListener.onMapLongClick(pointAt(e.getX(), e.getY()));
                }
            }
        });
    }

    /**
     * These lifecycle calls do nothing in this stub, unlike the SDK's MapView, which needs them
     * forwarded from its host; here getMapAsync works even if onCreate is never called.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        tileLoader.shutdownNow();
    }

    /**
     * Hands the map to the callback on the main thread.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(() -> callback.onMapReady(map));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only long presses are handled. Unlike the SDK's MapView, a drag or pinch never pans or
        // zooms, so the camera moves only through moveCamera.
        return gestures.onTouchEvent(event);
    }

    /**
     * Asks each visible overlay for the tile under the camera target, when it hasn't been asked for
     * that one yet, and redraws.
     */
    void refresh() {
        // This stub fetches and draws just the single tile under the camera target for each
        // overlay, where the SDK fills the whole view with tiles.
        requestedTiles.keySet().retainAll(map.getTileOverlays());
        loadedTiles.keySet().retainAll(map.getTileOverlays());
        final int zoom = (int) map.getCameraPosition().zoom;
        final double[] target = worldTile(map.getCameraPosition().target, zoom);
        final int x = (int) Math.floor(target[0]);
        final int y = (int) Math.floor(target[1]);
        final String key = x + ":" + y + ":" + zoom;
        for (final TileOverlay overlay : map.getTileOverlays()) {
            if (overlay.isVisible() && !key.equals(requestedTiles.get(overlay)) && !tileLoader.isShutdown()) {
                requestedTiles.put(overlay, key);
                tileLoader.execute(() -> {
                    final Tile tile = overlay.getTileProvider().getTile(x, y, zoom);
                    final Bitmap bitmap = tile.data == null ? null : BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                    mainHandler.post(() -> {
                        if (key.equals(requestedTiles.get(overlay))) {
                            loadedTiles.put(overlay, bitmap);
                            invalidate();
                        }
                    });
                });
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (map.getMapType()) {
            case GoogleMap.MAP_TYPE_SATELLITE:
                canvas.drawColor(Color.rgb(46, 64, 40));
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                canvas.drawColor(Color.rgb(72, 84, 96));
                break;
            default:
                canvas.drawColor(Color.rgb(232, 228, 216));
        }

        final float tileSize = tileSize();
        final int zoom = (int) map.getCameraPosition().zoom;
        final double[] target = worldTile(map.getCameraPosition().target, zoom);
        for (TileOverlay overlay : map.getTileOverlays()) {
            final Bitmap tile = loadedTiles.get(overlay);
            if (overlay.isVisible() && tile != null) {
                final float left = (float) ((Math.floor(target[0]) - target[0]) * tileSize + getWidth() / 2f);
                final float top = (float) ((Math.floor(target[1]) - target[1]) * tileSize + getHeight() / 2f);
                paint.setAlpha(Math.round((1f - overlay.getTransparency()) * 255));
                canvas.drawBitmap(tile, null, new RectF(left, top, left + tileSize, top + tileSize), paint);
            }
        }

        paint.setColor(Color.RED);
        for (Marker marker : map.getMarkers()) {
            final double[] point = worldTile(marker.getPosition(), zoom);
            canvas.drawCircle((float) ((point[0] - target[0]) * tileSize + getWidth() / 2f),
                    (float) ((point[1] - target[1]) * tileSize + getHeight() / 2f), 8 * getResources().getDisplayMetrics().density, paint);
        }
    }

    private float tileSize() {
        return TILE_SIZE_DP * getResources().getDisplayMetrics().density;
    }

    /**
     * The view point's coordinates, around the camera target at its zoom.
     */
    private LatLng pointAt(float viewX, float viewY) {
        final int zoom = (int) map.getCameraPosition().zoom;
        final double[] target = worldTile(map.getCameraPosition().target, zoom);
        final double tiles = 1 << zoom;
        final double x = target[0] + (viewX - getWidth() / 2f) / tileSize();
        final double y = target[1] + (viewY - getHeight() / 2f) / tileSize();
        final double longitude = x / tiles * 360 - 180;
        final double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / tiles))));
        return new LatLng(latitude, longitude);
    }

    /**
     * Web Mercator, in tiles at the zoom: the tile holding the point is the floor of each.
     */
    private static double[] worldTile(LatLng point, int zoom) {
        final double tiles = 1 << zoom;
        final double sinLatitude = Math.sin(Math.toRadians(point.latitude));
        return new double[]{
                (point.longitude + 180) / 360 * tiles,
                (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * tiles};
    }
}
