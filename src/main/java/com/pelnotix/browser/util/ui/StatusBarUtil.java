package com.pelnotix.browser.util.ui;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar of a screen and picks dark or light icons to go with the colour.
 */
public class StatusBarUtil {

    /**
     * Sets the status-bar colour of the activity's window.
     *
     * @param darkIcons true for dark status-bar icons (light colours), false for light icons
     */
    public static void setStatusBarColor(Activity activity, int color, boolean darkIcons) {
        // Window.setStatusBarColor exists only from API 21, so older devices keep their status bar
        // as it is.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        // The colour is drawn only when the window draws the system bar backgrounds and the status
        // bar is not translucent.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);

        // The light status bar flag exists only from API 23. Older devices keep light icons
        // whatever darkIcons says.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            // Read, modify and write back, so other system UI flags already set on the decor view
            // stay as they are.
            int flags = decorView.getSystemUiVisibility();
            if (darkIcons) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }
}
