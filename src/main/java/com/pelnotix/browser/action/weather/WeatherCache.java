/*
 * Persists location and weather readings in preferences through PrefsHelper, one key per value,
 * behind a single lazily created instance. Callers store each reading with its setter and record
 * fetch times with setLocationTime and setWeatherTime; the expiry checks compare those times with
 * the current clock. getWeatherUrl combines the stored district code with the saved coordinates,
 * so setDistrictCode, and for the short form saveLocation, must have run before it yields a
 * complete URL.
 */
package com.pelnotix.browser.action.weather;

import android.text.TextUtils;

import com.pelnotix.browser.action.location.LocationInfo;
import com.pelnotix.browser.util.LogUtils;
import com.pelnotix.browser.util.PrefsHelper;

public class WeatherCache {
    private static WeatherCache instance;

    private WeatherCache() {
    }

    public static WeatherCache getInstance() {
        if (instance == null) {
            instance = new WeatherCache();
        }
        return instance;
    }

    /**
     * Each getter here returns null until its setter has stored a value, except getDistrictCode,
     * which falls back to an empty string.
     */
    public String getProvincesInfo() {
        return PrefsHelper.getString("china_provinces_info", null);
    }

    public void setProvincesInfo(String str) {
        PrefsHelper.putString("china_provinces_info", str);
    }

    public String getTemperature() {
        return PrefsHelper.getString("temperature", null);
    }

    public void setTemperature(String str) {
        PrefsHelper.putString("temperature", str);
    }

    public String getPm25() {
        return PrefsHelper.getString("pm25", null);
    }

    public void setPm25(String pm25Text) {
        PrefsHelper.putString("pm25", pm25Text);
    }

    public String getWindSpeed() {
        return PrefsHelper.getString("wind_WS", null);
    }

    public void setWindSpeed(String wind) {
        PrefsHelper.putString("wind_WS", wind);
    }

    public String getWindDirection() {
        return PrefsHelper.getString("wind_WD", null);
    }

    public void setWindDirection(String windDir) {
        PrefsHelper.putString("wind_WD", windDir);
    }

    public String getWeather() {
        return PrefsHelper.getString("weather", null);
    }

    public void setWeather(String weather) {
        PrefsHelper.putString("weather", weather);
    }

    public String getDistrict() {
        return PrefsHelper.getString("district", null);
    }

    public void setDistrict(String district) {
        PrefsHelper.putString("district", district);
    }

    public String getDistrictCode() {
        return PrefsHelper.getString("district_code", "");
    }

    public void setDistrictCode(String code) {
        PrefsHelper.putString("district_code", code);
    }

    /**
     * Returns null while no district code is stored. With isDetail the code alone forms the page
     * path. Otherwise the latitude and longitude from saveLocation are added as query parameters,
     * and String.format prints them as "null" if no location was saved.
     */
    public String getWeatherUrl(boolean isDetail) {
        String url = null;
        // Reads the same key that getDistrictCode reads.
        String districtCode = PrefsHelper.getString("district_code", "");
        if (!TextUtils.isEmpty(districtCode)) {
            if (isDetail) {
                url = String.format("http://m.weather.com.cn/mweather/%s.shtml", districtCode);
            } else {
                url = String.format("http://m.weather.com.cn/d/town/today?lat=%s&lon=%s&station=%s"
                        , PrefsHelper.getString("location_lat", null)
                        , PrefsHelper.getString("location_lng", null)
                        , districtCode);
            }
        }
        return url;
    }

    /**
     * A null argument is ignored, leaving the previously saved coordinates in place.
     */
    public void saveLocation(LocationInfo locationInfo) {
        if (locationInfo != null) {
            LogUtils.logDebug("WeatherDataCache", "lat=" + locationInfo.latitude + " lng=" + locationInfo.longitude);
            PrefsHelper.putString("location_lat", locationInfo.latitude);
            PrefsHelper.putString("location_lng", locationInfo.longitude);
        }
    }

    /**
     * 定位信息10分钟后失效
     * @return 是否需要重新定位
     */
    public boolean isLocationExpired() {
        // check location info
        final long locationTime = PrefsHelper.getLong("geted_location_time", 0);
        // A stored time of 0 means no location was ever recorded. For a time stored 11 minutes ago
        // the difference is 660000 ms, above 10 * 60 * 1000 = 600000, so the location counts as
        // expired.
        return locationTime == 0 || (System.currentTimeMillis() - locationTime) > 10 * 60 * 1000;
    }

    /**
     * Expects a System.currentTimeMillis value, since isLocationExpired subtracts it from the
     * current clock.
     */
    public void setLocationTime(long time) {
        PrefsHelper.putLong("geted_location_time", time);
    }

    /**
     * 天气数据30秒后失效
     * @return 是否需要重新获取天气
     */
    public boolean isWeatherExpired() {
        // check weather info
        final long weatherTime = PrefsHelper.getLong("geted_weather_time", 0);
        // The limit is 30000 ms: a time stored 45 seconds ago gives 45000 and returns true, a time
        // from 10 seconds ago returns false, and 0 always returns true.
        return weatherTime == 0 || (System.currentTimeMillis() - weatherTime) > 30 * 1000;
    }

    public void setWeatherTime(long time) {
        PrefsHelper.putLong("geted_weather_time", time);
    }

}
