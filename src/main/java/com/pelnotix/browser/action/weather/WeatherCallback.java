/*
 * Receives a weather update piece by piece: the district name, the weather text, wind direction
 * and speed, the PM2.5 text and the temperature, each through its own call.
 */
package com.pelnotix.browser.action.weather;

public interface WeatherCallback {
    void onLocation(String district);
    void  onWeather(String weather);
    void  onWind(String windDirection, String windSpeed);
    void  onPm25(String pm25Text);
    void  onTemperature(String temperature);
}
