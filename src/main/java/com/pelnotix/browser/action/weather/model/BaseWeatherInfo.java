package com.pelnotix.browser.action.weather.model;

/**
 * A place found in the weather lists; pyName names the next list to fetch.
 */
public class BaseWeatherInfo {
    /**
     * The subclasses CityDetail and DistrictDetail each declare their own stateDetailed and url
     * fields.
     */
    public String pyName;
    public String cityName;
}
