package com.pelnotix.browser.browser.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The WebView every tab uses. It remembers where the last touch was, in screen coordinates, so
 * the long-press menu can be shown at that point.
 */
public class CustomWebView extends WebView {
    public float touchX;
    public float touchY;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Raw coordinates are relative to the screen, not the view. They are stored before the
        // WebView handles the event, so a long press sees where it began.
        touchX = event.getRawX();
        touchY = event.getRawY();
        return super.dispatchTouchEvent(event);
    }
}
