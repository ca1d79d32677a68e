/*
 * Resolves theme attributes to resource ids and colours, and builds a separate theme from a
 * toolbar style whose primary and secondary text colours become the active and inactive colours.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads the toolbar theme's colours for the player controls. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource that a theme attribute points at, or 0 when the theme has none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute is told to follow references, so an attribute that points at another
        // attribute yields the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A colour resource is loaded by its id, while an inline colour has no resource id and
        // keeps its value in data. An attribute the theme lacks leaves both at 0, which gives
        // transparent black.
        return (value.resourceId != 0) ? context.getResources().getColor(value.resourceId) : value.data;
    }

    public static Resources.Theme obtainToolbarTheme(Context context, int themeId) {
        // The new theme holds only the given style, not the context's own theme.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    /** The toolbar's primary text colour. */
    public static int getActiveColor(Resources.Theme theme) {
        TypedArray colors = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = colors.getColor(0, Color.WHITE);
        // The TypedArray must be recycled once it has been read.
        colors.recycle();
        return color;
    }

    /** The toolbar's secondary text colour, or the active colour at half strength. */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        TypedArray colors = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        // The fallback keeps the RGB and sets the alpha to 0x80, so white 0xFFFFFFFF becomes
        // 0x80FFFFFF, about half opacity.
        int color = colors.getColor(0, (activeColor & 0x00FFFFFF) | 0x80000000);
        colors.recycle();
        return color;
    }
}
