package com.zensarel.KissFM.Appleton;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Theme look-ups and contrasting colours for the controls.
 */
final class ThemeUtils {
    private ThemeUtils() {}

    /**
     * The resource a theme attribute points at, or 0 when the theme does not set it.
     */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int colorFor(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }

    /**
     * Black on light colours, white on dark ones.
     */
    static int contrastOf(int color) {
        return luminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The preferred colour when it stands out from color, otherwise the plain contrast.
     */
    static int contrastOf(int color, int preferred) {
        return Math.abs(luminance(color) - luminance(preferred)) >= 0.5 ? preferred : contrastOf(color);
    }

    private static double luminance(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }
}
