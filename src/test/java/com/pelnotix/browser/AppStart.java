/*
 * Runs the app once as a launcher would and saves what it shows. start brings up a local web-API
 * server and puts its address in a system property, then calls placeDevice to set the location and
 * geocoder answers. It launches the activity through AppTestSupport and waits for a temperature on
 * screen. It then prints every visible text and draws the decor view into a PNG. The property and
 * the server are removed at the end.
 */
package com.pelnotix.browser;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnotix.browser.activity.main.MainHomeActivity;
import com.pelnotix.browser.network.RetrofitClient;
import com.pelnotix.browser.stub.WebApiStandIn;
import com.pelnotix.browser.util.config.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Locale;

/**
 * Starts the app the way a launcher would, with Robolectric as its host: starts the web-API
 * stand-in on loopback and points the app at it, gives the device a location fix in Guiyang, launches
 * MainHomeActivity from the launcher intent, prints the texts on screen and writes a picture of the window to
 * target/app-start.png. Run with {@code mvn -q test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        WebApiStandIn standIn = WebApiStandIn.start(0);
        // Set before the launch, so the app's network calls already go to the local server's
        // address.
        System.setProperty(RetrofitClient.API_HOST_PROPERTY, standIn.getAddress());
        // Runs before the launch, so the location and address are ready whenever the started app
        // asks for them.
        placeDevice();
        MainHomeActivity activity = AppTestSupport.launch();
        final TextView temperature = activity.findViewById(R.id.tv_title_du);
        // Waits, for at most ten seconds of wall time, until the title reads like "23°" or "-5°";
        // empty text or text without the degree sign keeps it idling.
        AppTestSupport.idleUntil(() -> temperature.getText().toString().matches("-?\\d+°"));
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("On screen:\n" + texts);
        // The bitmap takes the decor view's laid-out size, so the picture covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: " + png.getAbsolutePath());
        // The server is stopped and the property cleared, so later tests in the same JVM do not
        // pick up this address.
        standIn.stop();
        System.clearProperty(RetrofitClient.API_HOST_PROPERTY);
    }

    /** What the device's location service and geocoder answer: a fix in Nanming, Guiyang. */
    static void placeDevice() {
        Context app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted, so a permission check in the app passes before it
        // reads the last known location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(26.58);
        fix.setLongitude(106.71);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        Address address = new Address(Locale.SIMPLIFIED_CHINESE);
        address.setCountryName("中国");
        address.setAdminArea("贵州省");
        address.setLocality("贵阳市");
        address.setSubLocality("南明区");
        // Any reverse-geocoding call on the app's geocoder then returns this one address, whatever
        // coordinates it is given.
        shadowOf(ConfigManager.getInstance().getGeocoder()).setFromLocation(Collections.singletonList(address));
    }

    /**
     * Appends each non-empty TextView text in the tree, depth first, one per line with two leading
     * spaces; a view that is not VISIBLE is skipped along with all its children, so hidden panels
     * add nothing.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
