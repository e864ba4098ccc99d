/*
 * Builds the 44dp title bar in code and is driven from outside: other code calls setUrlTitle,
 * setFavicon and setTitleShowloadIcon as a page loads, and setNightMode when the theme changes. A
 * tap reads the controller's current tab and asks the controller to show the search panel with
 * that tab's address, or with an empty box on the home page.
 */
package com.pelnotix.browser.activity.main.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.browser.controller.BrowserController;
import com.pelnotix.browser.browser.webview.nightmode.NightModeHelper;
import com.pelnotix.browser.browser.webview.tab.BrowserTab;
import com.pelnotix.browser.util.DisplayUtil;
import com.pelnotix.browser.util.LoadingAnimationUtils;
import com.pelnotix.browser.util.ViewUtils;

/**
 * The bar above a web page: the page's icon, its title (or address) and a turning icon while it
 * loads. Tapping it opens the search panel with the page's address.
 */
public class TitleBar extends LinearLayout implements View.OnClickListener {
    /**
     * May be null; a tap then does nothing.
     */
    private final BrowserController controller;
    private final ImageView faviconView;
    private final TextView titleView;
    private final ImageView loadingView;

    public TitleBar(Activity activity, BrowserController controller) {
        super(activity);
        this.controller = controller;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The same 10dp goes on the bar's sides and on both sides of the title.
        int padding = DisplayUtil.dpToPx(activity, 10);
        setPadding(padding, 0, padding, 0);
        // The params are RelativeLayout's, full width and 44dp high, sized for a RelativeLayout
        // parent.
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(activity, 44)));

        int iconSize = DisplayUtil.dpToPx(activity, 20);
        faviconView = new ImageView(activity);
        faviconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        faviconView.setImageResource(R.mipmap.app_web_browser_default_favicon);
        addView(faviconView, new LayoutParams(iconSize, iconSize));

        titleView = new TextView(activity);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleView.setPadding(padding, 0, padding, 0);
        // Width 0 with weight 1 gives the title all space left between the two 20dp icons, so a
        // long title is cut with an ellipsis instead of pushing the loading icon out.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        loadingView = new ImageView(activity);
        loadingView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        loadingView.setImageResource(R.mipmap.xiaoma_error_loading);
        // GONE takes no room, so the title is wider until loading starts.
        loadingView.setVisibility(View.GONE);
        addView(loadingView, new LayoutParams(iconSize, iconSize));

        setOnClickListener(this);
        // Initial colours come from the stored preference; later changes arrive through
        // setNightMode.
        setNightMode(NightModeHelper.isNightMode());
    }

    /**
     * Shows and turns the loading icon, or stops and hides it.
     */
    public void setTitleShowloadIcon(boolean show) {
        if (show) {
            loadingView.setVisibility(View.VISIBLE);
            // Made visible before the animation starts.
            LoadingAnimationUtils.startLoading(loadingView);
        } else {
            // The animation is stopped before the view is hidden.
            LoadingAnimationUtils.stopLoading(loadingView);
            loadingView.setVisibility(View.GONE);
        }
    }

    public void setUrlTitle(String title) {
        titleView.setText(title);
    }

    /**
     * A null icon shows the default one.
     */
    public void setFavicon(Bitmap favicon) {
        if (favicon != null) {
            faviconView.setImageBitmap(favicon);
        } else {
            faviconView.setImageResource(R.mipmap.app_web_browser_default_favicon);
        }
    }

    public void setNightMode(boolean isNightMode) {
        if (isNightMode) {
            setBackgroundResource(R.color.night_mode_on_bg);
            titleView.setTextColor(ViewUtils.getColor(R.color.menu_text_default));
        } else {
            setBackgroundResource(R.color.night_mode_off_bg);
            titleView.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        }
    }

    /**
     * Opens the search panel holding the current page's address, to edit it or search anew; the
     * home page gives an empty box.
     */
    @Override
    public void onClick(View v) {
        if (controller == null) {
            return;
        }
        String url = null;
        BrowserTab tab = controller.getTabManager().getCurrentTab();
        // The constant comes first in equals, so a null tab address is handled. Example: a tab on
        // the home asset leaves url null, so the panel opens empty; a tab on a web page passes its
        // address.
        if (tab != null && !"file:///android_asset/index.html".equals(tab.getUrl())) {
            url = tab.getUrl();
        }
        // showSearch does nothing unless the controller's UI is a MainActivityUi.
        controller.showSearch(true, url);
    }
}
