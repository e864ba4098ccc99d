package com.pelnotix.browser.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Unit conversion and screen size, in pixels, from the context's display metrics.
 */
public class DisplayUtil {

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest pixel.
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds values at or above zero: 3 dp at density 2.625 is
        // 7.875 and becomes 8.
        return (int) (dp * density + 0.5f);
    }

    /**
     * @return the screen width in pixels
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Follows the current orientation, so width and height swap when the screen turns.
        return metrics.widthPixels;
    }

    /**
     * @return the screen height in pixels
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }
}
