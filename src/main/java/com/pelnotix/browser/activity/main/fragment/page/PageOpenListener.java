/*
 * Callback that the home page fires just before it opens a channel URL.
 */
package com.pelnotix.browser.activity.main.fragment.page;

public interface PageOpenListener {
    public void onBeforePageOpen();
}
