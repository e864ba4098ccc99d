package com.pelnotix.browser.util.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.pelnotix.browser.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Switches framework fragments inside a container view.
 * Transactions are committed with commitAllowingStateLoss and run later on the main thread, so
 * the methods can be called from inside a fragment's onCreateView or while the activity is
 * stopped.
 */
public class FragmentUtil {

    private static final String TAG = "FragmentUtil";

    /**
     * Fragments this class has added. Their add may still be pending, and a pending fragment is
     * not yet listed by the manager, so two calls in a row must still see each other.
     */
    private static final Set<Fragment> shownFragments =
            Collections.newSetFromMap(new WeakHashMap<Fragment, Boolean>());

    /**
     * Shows the fragment in the container and hides the other fragments in that container, so
     * the fragment of the last call is the visible one.
     * The fragment is added once, under a tag made of its class name and the container id; when
     * the manager already holds a fragment under that tag, that instance is shown and returned
     * instead of the one passed in.
     *
     * @return the instance that is shown
     */
    public static Fragment showFragment(FragmentManager manager, Fragment fragment, int containerId) {
        // The tag is the class name, a colon and the container id, so each fragment class gets at
        // most one instance per container, and replaceFragment uses the same scheme.
        String tag = fragment.getClass().getName() + ":" + containerId;
        List<Fragment> candidates = new ArrayList<Fragment>(manager.getFragments());
        // A fragment whose add is still pending is not yet in getFragments(), so without this set
        // a fragment added by the previous call would stay visible beside the new one.
        candidates.addAll(shownFragments);

        Fragment target = manager.findFragmentByTag(tag);
        if (target == null) {
            // An add of the same tag may still be pending.
            for (Fragment pending : shownFragments) {
                // The set spans every manager and container, so both the manager and the tag must
                // match. It holds its fragments weakly, so collected fragments drop out of it.
                if (pending.getFragmentManager() == manager && tag.equals(pending.getTag())) {
                    target = pending;
                    break;
                }
            }
        }
        if (target == null) {
            target = fragment;
        }

        FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment other : candidates) {
            // Only fragments of this manager and this container; other fragments of the same
            // activity (e.g. the one holding the container) stay as they are.
            if (other != target && other.getFragmentManager() == manager && other.getId() == containerId) {
                transaction.hide(other);
            }
        }
        // The manager is set on a fragment as soon as it is added to a transaction, so a fragment
        // that already has this manager is added or about to be: it is only shown.
        if (target.getFragmentManager() == manager) {
            transaction.show(target);
        } else {
            transaction.add(containerId, target, tag);
            // Recorded so that a second call before this commit runs finds the fragment as pending
            // and shows it instead of adding it twice.
            shownFragments.add(target);
        }
        transaction.commitAllowingStateLoss();
        LogUtils.logDebug(TAG, "showFragment " + tag);
        return target;
    }

    /**
     * Puts the fragment in the container in place of whatever it holds.
     */
    public static void replaceFragment(FragmentManager manager, Fragment fragment, int containerId) {
        // This fragment is not put in shownFragments, so showFragment can find it only by tag once
        // this commit has run.
        manager.beginTransaction()
                .replace(containerId, fragment, fragment.getClass().getName() + ":" + containerId)
                .commitAllowingStateLoss();
    }
}
