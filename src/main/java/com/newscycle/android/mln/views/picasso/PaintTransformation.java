/*
 * A Picasso transformation that redraws each loaded bitmap through one fixed Paint. withAlpha
 * builds a transformation whose paint fades the image, and its key keeps results with different
 * fades apart in Picasso's cache.
 */
package com.newscycle.android.mln.views.picasso;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Redraws a bitmap with a paint, such as one with an alpha.
 */
public class PaintTransformation implements Transformation {
    private final Paint paint;
    private final String key;

    private PaintTransformation(Paint paint, String key) {
        this.paint = paint;
        this.key = key;
    }

    public static PaintTransformation withAlpha(float alpha) {
        final Paint paint = new Paint();
        // Maps alpha from the 0..1 range to 0..255. For example, 0.5 gives round(127.5) = 128.
        paint.setAlpha(Math.round(alpha * 255));
        return new PaintTransformation(paint, "alpha:" + alpha);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        final Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        // Picasso expects the source bitmap to be recycled when transform returns a different
        // bitmap.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return key;
    }
}
