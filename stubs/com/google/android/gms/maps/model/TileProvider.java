// Stand-in for the Google Maps SDK (not served here): see README.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /**
     * No tile here, nor will there be.
     */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
