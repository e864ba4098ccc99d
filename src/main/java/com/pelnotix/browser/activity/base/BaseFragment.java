package com.pelnotix.browser.activity.base;

import android.app.Activity;
import android.app.Fragment;

/**
 * Base of the app's fragments (framework fragments, used with getFragmentManager()).
 */
public class BaseFragment extends Fragment {

    /**
     * Closes the activity this fragment is attached to, if it still has one.
     */
    public void closeHostActivity() {
        Activity activity = getActivity();
        // getActivity() is null once the fragment is detached. An activity already finishing is
        // left alone.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
