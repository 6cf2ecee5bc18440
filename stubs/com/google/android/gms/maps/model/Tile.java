// Stand-in for the Google Maps SDK (not served here): see README.
package com.google.android.gms.maps.model;

/**
 * A tile's size and its encoded image.
 */
public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
