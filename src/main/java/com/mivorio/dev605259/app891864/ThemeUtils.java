package com.mivorio.dev605259.app891864;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours from the app's themes. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The style or theme a theme attribute refers to, or 0. */
    public static int getStyleAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** context under the given theme overlay. */
    public static Context obtainStyle(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryColor(Context themed) {
        return color(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or fallback when the theme has none. */
    public static int getTextColor(Context themed, int fallback) {
        return color(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour a style gives the toolbar: its colorPrimary. */
    public static int getThemeColor(Context context, int style) {
        return color(obtainStyle(context, style), R.attr.colorPrimary, 0);
    }

    /** White or black, whichever reads better on the colour. */
    public static int getContrastingColor(int color) {
        int luminance = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return (luminance > 150) ? Color.BLACK : Color.WHITE;
    }

    /** A colour for secondary text: the text colour halfway towards the background colour. */
    public static int getSecondaryContrastColor(int background, int text) {
        return Color.rgb((Color.red(background) + Color.red(text)) / 2, (Color.green(background) + Color.green(text)) / 2,
                (Color.blue(background) + Color.blue(text)) / 2);
    }

    private static int color(Context themed, int attr, int fallback) {
        TypedArray colors = themed.obtainStyledAttributes(new int[] { attr });
        try {
            return colors.getColor(0, fallback);
        } finally {
            colors.recycle();
        }
    }
}
