package com.pelnotix.browser.action.weather.model;

/**
 * One district entry of a city list; url holds the weather station code.
 */
public class CityDetail extends BaseWeatherInfo {
    /**
     * Kept as the same text field as in DistrictDetail.
     */
    public String stateDetailed;
    public String url;
}
