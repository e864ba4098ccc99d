/*
 * Holds the listener through which a location lookup reports either a filled-in LocationInfo or a
 * failure.
 */
package com.pelnotix.browser.action.location;

public class LocationCallbacks {
	public interface LocationListener {
	    void onLocated(LocationInfo locationInfo);
	    void onFailure();
	}
}
