package com.pelnotix.browser.action.weather.model;

/**
 * One city entry of a province list.
 */
public class DistrictDetail extends BaseWeatherInfo {
    public String stateDetailed;
    public String url;
}
