/*
 * A one-line TextView that shows the current tab's address, shortened in the middle so both ends
 * of a long address stay visible. update sets the day or night colours on every call before it
 * reads the tab. It clears the text when there is no controller or tab, and it fades in only when
 * asked to and already visible.
 */
package com.pelnotix.browser.activity.main.ui;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.browser.controller.BrowserController;
import com.pelnotix.browser.browser.webview.nightmode.NightModeHelper;
import com.pelnotix.browser.browser.webview.tab.BrowserTab;
import com.pelnotix.browser.util.DisplayUtil;
import com.pelnotix.browser.util.ViewUtils;

/**
 * A one-line strip over the page that shows the current tab's address. It starts hidden.
 */
public class ConsoleView extends TextView {
    /**
     * May be null; update then always shows empty text.
     */
    private final BrowserController controller;

    public ConsoleView(Activity activity, BrowserController controller) {
        super(activity);
        this.controller = controller;
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MIDDLE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        int padding = DisplayUtil.dpToPx(activity, 6);
        setPadding(padding, padding, padding, padding);
    }

    /**
     * Refreshes the text from the current tab; with isAnim a visible strip fades in.
     */
    public void update(boolean isAnim) {
        // Colours are reapplied on each update, so a night-mode change shows on the next refresh.
        if (NightModeHelper.isNightMode()) {
            setBackgroundResource(R.color.night_mode_on_bg);
            setTextColor(ViewUtils.getColor(R.color.menu_text_default));
        } else {
            setBackgroundResource(R.color.night_mode_off_bg);
            setTextColor(Color.GRAY);
        }
        BrowserTab tab = controller != null ? controller.getTabManager().getCurrentTab() : null;
        if (tab == null) {
            setText("");
            return;
        }
        setText(tab.getUrl());
        // A hidden strip only gets the new text; the 200 ms fade runs only on a visible one.
        if (isAnim && getVisibility() == View.VISIBLE) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(200);
            startAnimation(fadeIn);
        }
    }
}
