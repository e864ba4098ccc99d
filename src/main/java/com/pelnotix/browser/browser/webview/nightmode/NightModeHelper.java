package com.pelnotix.browser.browser.webview.nightmode;

import com.pelnotix.browser.util.PrefsHelper;

/**
 * Remembers whether night mode is on; the choice is stored in the app preferences so it survives
 * a restart.
 */
public class NightModeHelper {
    /**
     * Stored under this key; renaming it loses the saved choice.
     */
    private static final String KEY_NIGHT_MODE = "NIGHT_MODE_ON";

    public static boolean isNightMode() {
        // Off until the user has chosen.
        return PrefsHelper.getBoolean(KEY_NIGHT_MODE, false);
    }

    public static void setNightMode(boolean on) {
        PrefsHelper.putBoolean(KEY_NIGHT_MODE, on);
    }
}
