/*
 * Resolves colours and resource ids from themes: resolveTheme layers an overlay on a copy of a
 * context's theme, and the colour getters each read one attribute through the private color
 * helper.
 */
package com.dorvezo.iza;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours for the player controls, read from the activity theme and from the toolbar theme
 * overlay that its toolbar_theme attribute names.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute refers to, or 0 when the theme does not set it. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows attribute references to the final value; resourceId stays 0 when the theme
        // holds a literal value rather than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the given theme overlay applied on top. */
    public static Resources.Theme resolveTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The overlay is applied to a new copy, so the context's own theme stays unchanged.
        theme.setTo(context.getTheme());
        // force true lets the overlay's values replace those the copied theme already sets.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour; white (text on a dark toolbar) if it has none. */
    public static int accentColorFor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The theme's secondary text colour, for idle controls; the fallback if it has none. */
    public static int iconColorFor(Resources.Theme theme, int fallback) {
        return color(theme, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour a colour attribute of the context's theme holds; 0 when it is not set. */
    public static int resolveColor(Context context, int attr) {
        return color(context.getTheme(), attr, 0);
    }

    /** A colour state list gives its default colour. */
    private static int color(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycled even when getColor throws, as it does for an attribute value that is not a
            // colour.
            a.recycle();
        }
    }
}
