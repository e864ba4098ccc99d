package com.pelnotix.browser.action.weather.model;

/**
 * The realtime reading of a weather station.
 */
public class WeatherInfo {
    /**
     * Every reading, including temperature and wind speed, is kept as text.
     */
    public String date;
    public String weather;
    public String aqiPm25;
    public String temp;
    public String cityName;
    public String windDirection;
    public String windSpeed;
}
