// Stand-in for the Google Maps SDK (not served here): see README.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * This stub has no clearTileCache, getZIndex or getFadeIn, which the SDK's TileOverlay offers.
 */
public final class TileOverlay {
    private final GoogleMap map;
    private final TileProvider tileProvider;
    private boolean visible;
    private float transparency;

    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        this.map = map;
        tileProvider = options.getTileProvider();
        visible = options.isVisible();
        transparency = options.getTransparency();
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        map.changed();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
        map.changed();
    }

    public float getTransparency() {
        return transparency;
    }

    public void remove() {
        map.removeTileOverlay(this);
    }
}
