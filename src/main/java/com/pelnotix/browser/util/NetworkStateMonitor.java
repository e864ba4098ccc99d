/*
 * Tracks whether the device has network connectivity and pushes changes to the browser's WebView.
 * The constructor seeds the cached flag from the currently active network. It then registers a
 * receiver for connectivity broadcasts, and each broadcast feeds updateNetworkState. That method
 * only touches the WebView when the flag actually changes. Two static helpers query the active
 * network through the application context on demand, without needing an instance.
 */
package com.pelnotix.browser.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.browser.controller.BrowserController;

public class NetworkStateMonitor
{
    Activity activity;
    BrowserController callback;
    private boolean networkAvailable;
    private IntentFilter connectivityFilter;
    private BroadcastReceiver receiver;

    public NetworkStateMonitor(Activity activity,
                               BrowserController callback)
    {
        this.activity = activity;
        this.callback = callback;

        ConnectivityManager mConnectMgr =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, and networkAvailable keeps its default of false.
        NetworkInfo myNetInfo = mConnectMgr.getActiveNetworkInfo();
        if (myNetInfo != null) {
            networkAvailable = myNetInfo.isAvailable();
        }
        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Registered with the activity below, which holds it until the activity is destroyed.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    info.getTypeName();
                    info.getSubtypeName();
                    boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                    // Connectivity is judged from EXTRA_NO_CONNECTIVITY alone. That extra defaults
                    // to false, so a broadcast without it counts as connected.
                    boolean isConnected = !noConnectivity;
                    updateNetworkState(isConnected);
                }
            }
        };
        activity.registerReceiver(receiver, connectivityFilter);
    }

    public static boolean isWifiConnected() {
        boolean connected = false;
        ConnectivityManager manager = (ConnectivityManager) StarApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo netInfo = manager.getActiveNetworkInfo();
            if (netInfo != null) {
                // Both conditions are needed. A Wi-Fi network that is still connecting, or a
                // connected mobile network, returns false.
                if (netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    connected = true;
                }

            }
        }
        return connected;
    }

    public static boolean isNetworkConnected() {
        boolean connected = false;
        ConnectivityManager manager = (ConnectivityManager) StarApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo netInfo = manager.getActiveNetworkInfo();
            if (netInfo != null) {
                // Any connected active network counts, whatever its type.
                if (netInfo.isConnected()) {
                    connected = true;
                }
            }
        }

        return connected;
    }

    /**
     * Comparing against the cached flag stops repeated broadcasts with the same state from
     * reaching the WebView. For example, a "connected" broadcast arriving while the flag is
     * already true changes nothing. Nothing is pushed when the controller currently has no
     * WebView, but the flag is still updated.
     */
    void updateNetworkState(boolean isNetworkAvailable) {
        if (isNetworkAvailable != networkAvailable) {
            networkAvailable = isNetworkAvailable;

            WebView view = callback.getWebView();
            if (view != null) {
                view.setNetworkAvailable(isNetworkAvailable);
            }
        }
    }

}
