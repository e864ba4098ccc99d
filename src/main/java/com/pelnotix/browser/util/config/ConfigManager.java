/*
 * Resolves the device position into a LocationInfo in stages: requestLocation first tries the
 * newest cached fix across enabled providers, otherwise asks one provider for a single update
 * raced against a timeout, and both routes end in resolveAddress. resolveAddress runs the Geocoder
 * lookup on a fresh thread and posts the outcome through the shared main-thread Handler. The
 * singleton holds that Handler and a lazily built Geocoder, which getGeocoder creates once under
 * the instance lock so all lookups share it.
 */
package com.pelnotix.browser.util.config;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.action.location.LocationCallbacks;
import com.pelnotix.browser.action.location.LocationInfo;
import com.pelnotix.browser.util.LogUtils;

import java.util.List;
import java.util.Locale;

/**
 * Finds where the device is: a location fix from LocationManager (the newest last known fix, or
 * else one fresh update), turned into province, city and district names by the Geocoder. The
 * result is always delivered later on the main thread, never from inside requestLocation.
 */
public class ConfigManager {
    private static final String TAG = "ConfigManager";
    /**
     * How long to wait for a fresh fix before reporting a failure.
     */
    private static final long LOCATION_TIMEOUT = 30 * 1000;

    private static ConfigManager instance;

    /**
     * Results, failures and the timeout all go through this handler, and fix updates are requested
     * on the same main looper, so the fix listener and the timeout never run at the same time.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Geocoder geocoder;

    private ConfigManager() {
    }

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * The one geocoder every lookup uses. The weather lists are in Chinese, so it answers in
     * Chinese too.
     */
    public synchronized Geocoder getGeocoder() {
        if (geocoder == null) {
            geocoder = new Geocoder(StarApplication.getInstance(), Locale.SIMPLIFIED_CHINESE);
        }
        return geocoder;
    }

    /**
     * Calls onLocated with the address, city, district and coordinates, or onFailure when there is
     * no fix, no permission or no address for the fix.
     */
    public void requestLocation(final LocationCallbacks.LocationListener listener) {
        // A null listener gets no callback at all.
        if (listener == null) {
            return;
        }
        final Context context = StarApplication.getInstance();
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With no location service the failure is posted, not called directly, so it still arrives
        // after requestLocation returns.
        if (locationManager == null) {
            postFailure(listener);
            return;
        }
        try {
            // A cached fix is used whatever its age; a fresh update is requested only when no
            // enabled provider has one.
            Location lastKnown = getLastKnownLocation(locationManager);
            if (lastKnown != null) {
                resolveAddress(lastKnown, listener);
                return;
            }
            String provider = pickProvider(locationManager);
            if (provider == null) {
                LogUtils.logDebug(TAG, "requestLocation() no location provider enabled");
                postFailure(listener);
                return;
            }
            requestSingleFix(locationManager, provider, listener);
        } catch (SecurityException e) {
            LogUtils.logError(TAG, "requestLocation() no location permission: " + e.getMessage());
            postFailure(listener);
        }
    }

    private Location getLastKnownLocation(LocationManager locationManager) {
        Location newest = null;
        List<String> providers = locationManager.getProviders(true);
        if (providers != null) {
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Only a strictly later time replaces the kept fix, so on a tie the provider
                // listed first wins.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        }
        return newest;
    }

    private String pickProvider(LocationManager locationManager) {
        // Network is tried before GPS; with both disabled, the null return makes requestLocation
        // report failure.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        return null;
    }

    /**
     * Asks for one update; whichever comes first, the fix or the timeout, answers the listener,
     * and the other is ignored.
     */
    private void requestSingleFix(final LocationManager locationManager,
                                  String provider, final LocationCallbacks.LocationListener listener) {
        // A one-element array lets both anonymous classes share the flag; both run on the main
        // looper, so reading and setting it needs no lock.
        final boolean[] answered = {false};
        final LocationListener updateListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (answered[0]) {
                    return;
                }
                answered[0] = true;
                // The listener is removed as soon as the first fix is taken, and the flag stops a
                // second delivery from reaching the listener.
                locationManager.removeUpdates(this);
                resolveAddress(location, listener);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (!answered[0]) {
                    answered[0] = true;
                    locationManager.removeUpdates(updateListener);
                    LogUtils.logDebug(TAG, "requestLocation() timed out");
                    listener.onFailure();
                }
            }
        };
        locationManager.requestSingleUpdate(provider, updateListener, Looper.getMainLooper());
        // The timeout stays queued after a fix arrives; when it runs it finds answered already set
        // and does nothing.
        mainHandler.postDelayed(timeout, LOCATION_TIMEOUT);
    }

    /**
     * The geocoder may block on the network, so it runs on its own thread; the answer is posted
     * back to the main thread.
     */
    private void resolveAddress(final Location location, final LocationCallbacks.LocationListener listener) {
        // Each lookup starts its own thread; geocode turns any Exception into null, so a failed
        // lookup still reaches onFailure on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final LocationInfo info = geocode(location);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (info != null) {
                            listener.onLocated(info);
                        } else {
                            listener.onFailure();
                        }
                    }
                });
            }
        }, "ConfigManager-geocoder").start();
    }

    @SuppressWarnings("deprecation")
    private LocationInfo geocode(Location location) {
        // Without a Geocoder backend on the device the lookup cannot run and counts as no address.
        if (location == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            // At most one result is asked for, and only the first entry is read.
            List<Address> addresses = getGeocoder().getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty() || addresses.get(0) == null) {
                LogUtils.logDebug(TAG, "geocode() no address for the fix");
                return null;
            }
            Address address = addresses.get(0);
            LocationInfo info = new LocationInfo();
            info.province = address.getAdminArea();
            // City falls back to the sub-admin area when the locality is empty, and district falls
            // back to city, so district is empty only when city is.
            info.city = !TextUtils.isEmpty(address.getLocality()) ? address.getLocality() : address.getSubAdminArea();
            info.district = !TextUtils.isEmpty(address.getSubLocality()) ? address.getSubLocality() : info.city;
            info.latitude = String.valueOf(location.getLatitude());
            info.longitude = String.valueOf(location.getLongitude());

            String composed = join(address.getCountryName(), info.province, info.city,
                    address.getSubLocality(), address.getThoroughfare());
            // getMaxAddressLineIndex is -1 when the address has no lines, leaving line null.
            String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
            // Example: with province "P" and line "X Road 5", the line lacks "P", so address
            // becomes composed + "X Road 5"; a line that already contains "P" is used alone.
            if (TextUtils.isEmpty(line)) {
                info.address = composed;
            } else if (!TextUtils.isEmpty(info.province) && !line.contains(info.province)) {
                // The full address has to name the province, which the weather lookup matches on.
                info.address = composed + line;
            } else {
                info.address = line;
            }
            // An address still empty after both sources is treated as no address at all.
            if (TextUtils.isEmpty(info.address)) {
                return null;
            }
            LogUtils.logDebug(TAG, "geocode() address=" + info.address + " city=" + info.city + " district=" + info.district);
            return info;
        } catch (Exception e) {
            LogUtils.logError(TAG, "geocode() failed: " + e.getMessage());
            return null;
        }
    }

    private static String join(String... parts) {
        StringBuilder builder = new StringBuilder();
        String previous = null;
        // Empty parts are skipped and only a part equal to the one just written is dropped:
        // ("C","M","M","D") gives "CMD", but ("A","B","A") gives "ABA".
        for (String part : parts) {
            // A municipality is both province and city; its name is written once.
            if (!TextUtils.isEmpty(part) && !part.equals(previous)) {
                builder.append(part);
                previous = part;
            }
        }
        return builder.toString();
    }

    /**
     * Used for the failures found before any fix is requested, so they too reach the listener only
     * through the handler.
     */
    private void postFailure(final LocationCallbacks.LocationListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure();
            }
        });
    }
}
