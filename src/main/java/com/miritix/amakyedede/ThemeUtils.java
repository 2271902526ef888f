/*
 * Resolves theme attributes to resource ids and colours through TypedArrays that are always
 * recycled, and derives new colours from given ones. getStyledTheme copies the context's theme
 * into a fresh theme and overlays a style, so the style's values can be read without changing the
 * context's own theme. getThemePrimaryColor reads through it. Every colour lookup ends in the
 * private getColor, with a fallback chosen by each caller.
 */
package com.miritix.amakyedede;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

/**
 * Reads colours from the app theme and from the style its toolbar_theme attribute names.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the context's theme refers to, or 0 when the theme does not
     * set it.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        // The attribute is read from the context's current theme. recycle in finally returns the
        // array even if getResourceId throws.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The context's theme with the style applied over it, as a view with that android:theme sees
     * it.
     */
    public static Resources.Theme getStyledTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // setTo copies the current theme first, so attributes the style leaves unset keep the
        // context's values. applyStyle with force true lets the style's values replace the ones it
        // does set.
        theme.setTo(context.getTheme());
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /**
     * colorPrimary as the style sets it (over the context's theme).
     */
    public static int getThemePrimaryColor(Context context, int styleRes) {
        return getColor(getStyledTheme(context, styleRes), R.attr.colorPrimary, Color.TRANSPARENT);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getPrimaryTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.TRANSPARENT);
    }

    /**
     * The theme's secondary text colour, or the fallback when the theme has none.
     */
    public static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * Black on a light colour, white on a dark one.
     */
    public static int getContrastingColor(int color) {
        // calculateLuminance runs from 0 for black to 1 for white, and above 0.5 counts as light.
        // White at 1.0 gets black, while pure red at about 0.21 gets white.
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Half-way between the two colours: the "off" look of a control drawn in normal over primary.
     */
    public static int getMutedColor(int primary, int normal) {
        // A ratio of 0.5 weighs both colours equally in every channel, alpha included, so opaque
        // black and white blend to a mid grey.
        return ColorUtils.blendARGB(normal, primary, 0.5f);
    }

    /**
     * The colour value of an attribute of the context's theme; transparent when it is not set.
     */
    public static int getAttributeColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, Color.TRANSPARENT);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        try {
            // For a colour state list this gives its default colour. For an unset attribute it
            // gives the fallback, which is why most callers pass transparent.
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
