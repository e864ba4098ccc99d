package com.pelnotix.browser.action.weather.model;

/**
 * One province entry of the national list: its short name, pinyin and main city.
 */
public class DistrictInfo {
    /**
     * Holds the same pyName and cityName as BaseWeatherInfo, but does not extend it.
     */
    public String quName;
    public String pyName;
    public String cityName;
}
