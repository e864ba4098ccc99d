/*
 * Callback fired when the home page is shown.
 */
package com.pelnotix.browser.activity.main.fragment;

public interface PageListener {
    void onHomePageShow();
}
