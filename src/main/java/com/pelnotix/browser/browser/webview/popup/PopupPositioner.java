package com.pelnotix.browser.browser.webview.popup;

import android.view.View;

import com.pelnotix.browser.util.DisplayUtil;

/**
 * Places a popup at a touch point, flipping it left or up so it stays on screen.
 */
public class PopupPositioner {
    public static int FLIP_X = 0x1;
    public static int FLIP_Y = 0x1 << 1;

    public static int ANCHOR_LEFT = 0;
    public static int ANCHOR_TOP = 0;

    // Returns x, y and the applied flip flags in the third slot
    public static int[] computePosition(View parent, View view, int x, int y) {
        int[] res = new int[3];

        int[] location = new int[2];
        parent.getLocationOnScreen(location);

        int parentHeight = parent.getHeight();

        int screenHeight = DisplayUtil.getScreenHeight(parent.getContext());
        int screenWidth = DisplayUtil.getScreenWidth(parent.getContext());

        // The content's natural size before it is shown. The height is measured at most the
        // screen's, because a list measured with no height limit counts only its first row.
        view.measure(0, View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));
        int height = view.getMeasuredHeight();
        int width = view.getMeasuredWidth();
        res[0] = x;
        // Right half of the screen: the popup's right edge sits at x, e.g. x=900, width=300 gives
        // 600.
        if (x > screenWidth / 2) {
            res[0] -= width;
            res[2] |= FLIP_X;
        }

        res[1] = y;
        // Only when the bottom would pass the screen is it placed above y, e.g. y=1800,
        // height=400, screen 2000 gives 1400.
        if (y + height > screenHeight) {
            res[1] = y - height;
            res[2] |= FLIP_Y;
        }


        return res;

    }
}
