/*
 * Plain holder for one location result, with coordinates kept as strings; weatherCode and status
 * default to -1 until assigned.
 */
package com.pelnotix.browser.action.location;

public class LocationInfo {
	public String address;
	public String city;
	public String district;
	public String province;
	public String latitude;
    public String longitude;
    public int weatherCode = -1;
    public int status = -1;
}
