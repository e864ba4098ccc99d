/*
 * Stores the user's browser choices (search engine, web text size and user agent) in preferences
 * as name and value pairs taken from parallel string-array resources, and reads them back.
 * applyDefaults writes a first-run selection once, guarded by a flag, so later launches keep what
 * the user picked. Each select method writes the name and value found at the same position of its
 * two arrays. Getters return those strings or convert them, turning the text-size value into a
 * WebSettings.TextSize and the engine name into an icon.
 */
package com.pelnotix.browser.config;

import android.text.TextUtils;
import android.webkit.WebSettings;

import com.pelnotix.browser.R;
import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.util.PrefsHelper;

public class SettingsHelper {

    public static void applyDefaults() {
        // The flag is set before the defaults are written, and applyDefaultSelections runs only
        // while it was still false, so the defaults are written on the first launch only.
        final boolean isInitApp = PrefsHelper.getBoolean("is_init_app", false);
        if (!isInitApp) {
            PrefsHelper.putBoolean("is_init_app", true);
            applyDefaultSelections();
        }
    }

    public static void selectSearchEngine(int pos) {
        String[] names = StarApplication.getInstance().getResources().getStringArray(R.array.search_engines_names);
        String[] values = StarApplication.getInstance().getResources().getStringArray(R.array.search_engines_values);
        // A pos at or beyond the length of either array writes nothing and keeps the previous
        // choice; the same check guards the text-size and user-agent selections.
        if (names.length > pos && values.length > pos) {
            PrefsHelper.putString("SEARCH_ENGINE_CURRENT_NAME", names[pos]);
            PrefsHelper.putString("SEARCH_ENGINE_CURRENT_VALUE", values[pos]);
        }
    }

    public static void selectTextSize(int pos) {
        String[] names = StarApplication.getInstance().getResources().getStringArray(R.array.webview_text_size_names);
        String[] values = StarApplication.getInstance().getResources().getStringArray(R.array.webview_text_size_values);
        if (names.length > pos && values.length > pos) {
            PrefsHelper.putString("WEBVIEW_TEXT_SIZE_NAME", names[pos]);
            PrefsHelper.putString("WEBVIEW_TEXT_SIZE_VALUE", values[pos]);
        }
    }

    public static void selectUserAgent(int pos) {
        String[] names = StarApplication.getInstance().getResources().getStringArray(R.array.webview_user_agent_names);
        String[] values = StarApplication.getInstance().getResources().getStringArray(R.array.webview_user_agent_values);
        if (names.length > pos && values.length > pos) {
            PrefsHelper.putString("WEBVIEW_USER_AGENT_NAME", names[pos]);
            PrefsHelper.putString("WEBVIEW_USER_AGENT_VALUE", values[pos]);
        }
    }

    public static WebSettings.TextSize getWebTextSize() {
        WebSettings.TextSize[] textSizes = new WebSettings.TextSize[]{
                WebSettings.TextSize.SMALLEST,
                WebSettings.TextSize.SMALLER,
                WebSettings.TextSize.NORMAL,
                WebSettings.TextSize.LARGER,
                WebSettings.TextSize.LARGEST,
        };
        // The stored value is an index into the five sizes above: the default "2" maps to NORMAL
        // and "4" to LARGEST, so the text-size value array must hold integers from 0 to 4.
        String storedIndex = PrefsHelper.getString("WEBVIEW_TEXT_SIZE_VALUE", "2");
        int index = Integer.valueOf(storedIndex);
        return textSizes[index];
    }

    public static String getUserAgentValue() {
        // Falls back to Defaults.defaultUserAgent when no user agent has been selected.
        return PrefsHelper.getString("WEBVIEW_USER_AGENT_VALUE", Defaults.defaultUserAgent);
    }

    /**
     * The search engine and user agent take the first entry of their arrays, and text size takes
     * the entry at position 2.
     */
    private static void applyDefaultSelections() {
        selectSearchEngine(0);
        selectTextSize(2);
        selectUserAgent(0);
    }

    public static String getTextSizeName() {
        return PrefsHelper.getString("WEBVIEW_TEXT_SIZE_NAME", null);
    }

    public static String getUserAgentName() {
        return PrefsHelper.getString("WEBVIEW_USER_AGENT_NAME", null);
    }

    public static String getSearchEngineName() {
        return PrefsHelper.getString("SEARCH_ENGINE_CURRENT_NAME", null);
    }

    public static String getSearchEngineValue() {
        return PrefsHelper.getString("SEARCH_ENGINE_CURRENT_VALUE", null);
    }

    /**
     * Compares the stored name with the first six entries of the engine-name array in order, so
     * the icons follow that array's order. When no name is stored, or the name matches none of
     * them, the default banner icon is returned.
     */
    public static int getSearchEngineIcon() {
        String engineName = getSearchEngineName();
        int iconResId = R.mipmap.dark_search_banner_left_icon;
        String[] names = StarApplication.getInstance().getResources().getStringArray(R.array.search_engines_names);
        if (!TextUtils.isEmpty(engineName)) {
            if (engineName.equals(names[0])) {
                iconResId = R.mipmap.ic_search_engine_baidu;
            } else if (engineName.equals(names[1])) {
                iconResId = R.mipmap.ic_search_engine_google;
            } else if (engineName.equals(names[2])) {
                iconResId = R.mipmap.ic_search_engine_sogou;
            } else if (engineName.equals(names[3])) {
                iconResId = R.mipmap.ic_search_engine_360;
            } else if (engineName.equals(names[4])) {
                iconResId = R.mipmap.ic_search_engine_sm;
            } else if (engineName.equals(names[5])) {
                iconResId = R.mipmap.ic_search_engine_bing;
            }
        }
        return iconResId;
    }
}
