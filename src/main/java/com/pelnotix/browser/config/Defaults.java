/*
 * Holds the fallback user-agent string that SettingsHelper.getUserAgentValue returns when no
 * user-agent value has been stored.
 */
package com.pelnotix.browser.config;

public class Defaults {
    public static String defaultUserAgent = "";
}
