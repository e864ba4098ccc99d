/*
 * Maps a PM2.5 reading to a Chinese air-quality label and to a matching colour resource, with both
 * methods using the same bands.
 */
package com.pelnotix.browser.action.weather;

import com.pelnotix.browser.R;

public class WeatherUtils {
    /**
     * Each band includes its upper bound: up to 50, 51 to 100, 101 to 150, 151 to 200, 201 to 300,
     * and above 300. For example, 120 falls in the third band and gives 轻度污染, while zero and
     * negative readings land in the first band.
     */
    public static String getAirQualityLevel(int pm25) {

        String str = "优";

        if (pm25 <= 50) {
            str = "优";
        } else if (pm25 <= 100) {
            str = "良";
        } else if (pm25 <= 150) {
            str = "轻度污染";
        } else if (pm25 <= 200) {
            str = "中度污染";
        } else if (pm25 <= 300) {
            str = "重度污染";
        } else if (pm25 > 300) {
            str = "严重污染";
        }

        return str;
    }

    /**
     * Returns a colour resource id rather than a colour value, so callers must resolve it through
     * resources; the bands match getAirQualityLevel.
     */
    public static int getAirQualityColor(int pm25) {
        int color = R.color.weather_air_pm25_50;

        if (pm25 <= 50) {
            color = R.color.weather_air_pm25_50;
        } else if (pm25 <= 100) {
            color = R.color.weather_air_pm25_100;
        } else if (pm25 <= 150) {
            color = R.color.weather_air_pm25_150;
        } else if (pm25 <= 200) {
            color = R.color.weather_air_pm25_200;
        } else if (pm25 <= 300) {
            color = R.color.weather_air_pm25_300;
        } else if (pm25 > 300) {
            color = R.color.weather_air_pm25_500;
        }

        return color;
    }
}
