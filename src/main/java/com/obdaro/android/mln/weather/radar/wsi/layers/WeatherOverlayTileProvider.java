/*
 * Supplies map tiles for one weather overlay. Each tile image is fetched from the overlay's URL
 * through Picasso, given a fixed 60% alpha, and re-encoded as PNG bytes for the Maps Tile.
 */
package com.obdaro.android.mln.weather.radar.wsi.layers;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.newscycle.android.mln.views.picasso.PaintTransformation;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;

import okhttp3.HttpUrl;

import timber.log.Timber;

public class WeatherOverlayTileProvider implements TileProvider {
  private static final String WX_DOT_COM_HOST = "https://api.weather.com/v2/TileServer/tile";

  private final WeatherTileOverlay overlay;
  private final Picasso picasso = Picasso.get();
  private PaintTransformation alphaTransform = PaintTransformation.withAlpha(0.6f);

  public WeatherOverlayTileProvider(Context context, WeatherTileOverlay overlay) {
    this.overlay = overlay;
  }

  @Override
  public Tile getTile(int xTileIndex, int yTileIndex, int zoomLevel) {
    Joiner keyJoiner = Joiner.on(":");

    HttpUrl tileUrl = overlay.getUrl().newBuilder()
            .addEncodedQueryParameter(
                    "xyz", keyJoiner.join(
                            xTileIndex,
                            yTileIndex,
                            zoomLevel)
            )
            .build();

    Tile maybeTile = null;

    try {

      Timber.d("pre-load -> %s", tileUrl.toString());
      final Bitmap tileBitmap = picasso.load(tileUrl.toString())
                                       .transform(alphaTransform)
                                       .get();

      final ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // PNG is lossless, so the quality argument has no effect and the transparency from the alpha
      // transform is kept.
      tileBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

      byte[] bitmapByteArray = stream.toByteArray();
      maybeTile = new Tile(tileBitmap.getWidth(), tileBitmap.getHeight(), bitmapByteArray);
      Timber.d("post-load -> %s", tileUrl.toString());
    } catch (Throwable fail) {
      Timber.e(fail, "Tile request failed: %d %d %d", xTileIndex, yTileIndex, zoomLevel);
    }

    return MoreObjects.firstNonNull(maybeTile, TileProvider.NO_TILE);
  }
}
