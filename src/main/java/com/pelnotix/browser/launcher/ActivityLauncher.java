package com.pelnotix.browser.launcher;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.pelnotix.browser.activity.base.StarBasBaseActivity;
import com.pelnotix.browser.util.LogUtils;

/**
 * Opens a StarBasProxyActivity screen: it starts the host StarBasBaseActivity with the proxy's
 * class name in EXTRA_CLASS_PATH, and the host builds the proxy from that name.
 */
public class ActivityLauncher {

    /**
     * Intent extra holding the full class name of the proxy the host builds.
     */
    public static final String EXTRA_CLASS_PATH = "com.pelnotix.browser.launcher.EXTRA_CLASS_PATH";

    private static ActivityLauncher instance;

    private ActivityLauncher() {
    }

    public static ActivityLauncher getInstance() {
        if (instance == null) {
            instance = new ActivityLauncher();
        }
        return instance;
    }

    /**
     * Opens the proxy screen of the given class from the activity.
     */
    public void launch(Activity activity, Class<?> clazz) {
        // The activity starts the host, not the proxy class itself.
        activity.startActivity(createIntent(activity, clazz));
    }

    /**
     * Opens the proxy screen of the given class for a result, which comes back to the fragment's
     * onActivityResult with the request code.
     */
    public void launchForResult(Fragment fragment, Activity activity, Class<?> clazz, int requestCode) {
        // The intent is built from the activity but started through the fragment, so the result
        // reaches the fragment rather than the activity.
        fragment.startActivityForResult(createIntent(activity, clazz), requestCode);
    }

    private Intent createIntent(Activity activity, Class<?> clazz) {
        LogUtils.logDebug("ActivityLauncher", "launch " + clazz.getName());
        Intent intent = new Intent(activity, StarBasBaseActivity.class);
        // Only the name travels in the intent. clazz has to be a class the host can build from its
        // name alone.
        intent.putExtra(EXTRA_CLASS_PATH, clazz.getName());
        return intent;
    }
}
