package com.newscycle.android.mln.views.utils;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Colours views and drawables in the app's theme colour.
 */
public class AppThemeTinter {
    private final int color;

    public AppThemeTinter(@ColorInt int color) {
        this.color = color;
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    public Drawable tintDrawable(Drawable drawable) {
        final Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, color);
        return tinted;
    }

    public ColorFilter tintFilter() {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * White on a dark theme colour, black on a light one, as on the action bar.
     */
    public ColorFilter invertibleColorFilter() {
        final int readable = ColorUtils.calculateLuminance(color) < 0.5 ? Color.WHITE : Color.BLACK;
        return new PorterDuffColorFilter(readable, PorterDuff.Mode.SRC_IN);
    }
}
