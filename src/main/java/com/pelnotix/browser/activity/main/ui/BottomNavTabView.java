/*
 * Builds the main screen's bottom bar in code: four cells of equal width holding back, forward, a
 * framed tab-count box and menu. One onClick compares the clicked view with the stored buttons. It
 * acts on the controller's current tab or opens the menu, and any other view (the count box or its
 * cell) opens the add-page popup. addButton and applyBarColors are static and package-visible, so
 * the channel edit bar gets the same cells and colours.
 */
package com.pelnotix.browser.activity.main.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.activity.main.dialog.AddPagePopup;
import com.pelnotix.browser.activity.main.dialog.MainMenuDialog;
import com.pelnotix.browser.browser.controller.BrowserController;
import com.pelnotix.browser.browser.webview.nightmode.NightModeHelper;
import com.pelnotix.browser.browser.webview.tab.BrowserTab;
import com.pelnotix.browser.util.DisplayUtil;
import com.pelnotix.browser.util.ViewUtils;

/**
 * The bottom bar of the main screen: back, forward, the number of open tabs (opens the tab list)
 * and the menu.
 */
public class BottomNavTabView extends LinearLayout implements View.OnClickListener {
    private final Activity activity;
    private final BrowserController controller;
    private final TextView backButton;
    private final TextView forwardButton;
    private final TextView pageSizeView;
    private final TextView menuButton;
    /**
     * Kept so setNightMode can recolour the box border without building a new background.
     */
    private final GradientDrawable pageSizeFrame;

    public BottomNavTabView(Activity activity, BrowserController controller) {
        super(activity);
        this.activity = activity;
        this.controller = controller;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(DisplayUtil.dpToPx(activity, 48));

        backButton = addButton(this, "后退", this);
        forwardButton = addButton(this, "前进", this);

        // The tab count sits in a small framed box, centred in its cell.
        FrameLayout pageSizeCell = new FrameLayout(activity);
        pageSizeView = new TextView(activity);
        pageSizeView.setGravity(Gravity.CENTER);
        pageSizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        pageSizeFrame = new GradientDrawable();
        pageSizeFrame.setCornerRadius(DisplayUtil.dpToPx(activity, 3));
        pageSizeView.setBackground(pageSizeFrame);
        // Shows 1 until setPageSize is called.
        pageSizeView.setText("1");
        int boxSize = DisplayUtil.dpToPx(activity, 22);
        // A fixed 22dp square centred in its 48dp-high cell.
        FrameLayout.LayoutParams boxParams = new FrameLayout.LayoutParams(boxSize, boxSize, Gravity.CENTER);
        pageSizeCell.addView(pageSizeView, boxParams);
        // Both the cell and the box carry the listener, so a tap anywhere in that cell reaches the
        // final else branch of onClick.
        pageSizeCell.setOnClickListener(this);
        pageSizeView.setOnClickListener(this);
        // Width 0 with weight 1 gives this cell the same share as each button.
        addView(pageSizeCell, new LayoutParams(0, DisplayUtil.dpToPx(activity, 48), 1));

        menuButton = addButton(this, "菜单", this);

        // Back and forward start disabled and dimmed until the caller enables them.
        setLeftClickEnable(false);
        setRightClickEnable(false);
        // Runs last because it touches every button, the count box and pageSizeFrame, which must
        // all exist by then.
        setNightMode(NightModeHelper.isNightMode());
    }

    /**
     * Adds a labelled cell of equal width to a bottom bar; the channel edit bar uses it too.
     */
    static TextView addButton(LinearLayout bar, String label, View.OnClickListener listener) {
        TextView button = new TextView(bar.getContext());
        button.setText(label);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setOnClickListener(listener);
        // Each cell added here has width 0 and weight 1, so the bar's width is split evenly among
        // all its cells.
        bar.addView(button, new LayoutParams(0, DisplayUtil.dpToPx(bar.getContext(), 48), 1));
        return button;
    }

    public void setPageSize(int size) {
        pageSizeView.setText(String.valueOf(size));
    }

    /**
     * Back is enabled while the current tab has somewhere to go back to.
     */
    public void setLeftClickEnable(boolean enable) {
        backButton.setEnabled(enable);
        // The lowered alpha is what shows the disabled state.
        backButton.setAlpha(enable ? 1f : 0.35f);
    }

    public void setRightClickEnable(boolean enable) {
        forwardButton.setEnabled(enable);
        forwardButton.setAlpha(enable ? 1f : 0.35f);
    }

    /**
     * Gives a bottom bar its day or night background and returns its text colour; the channel
     * edit bar uses it too.
     */
    static int applyBarColors(LinearLayout bar, boolean isNightMode) {
        // Sets only the bar's background; the returned text colour is left for the caller to apply
        // to its own views.
        if (isNightMode) {
            bar.setBackgroundResource(R.color.night_mode_on_bg);
            return ViewUtils.getColor(R.color.menu_text_default);
        }
        bar.setBackgroundResource(R.color.night_mode_off_bg);
        return Color.rgb(0x33, 0x33, 0x33);
    }

    public void setNightMode(boolean isNightMode) {
        int textColor = applyBarColors(this, isNightMode);
        backButton.setTextColor(textColor);
        forwardButton.setTextColor(textColor);
        menuButton.setTextColor(textColor);
        pageSizeView.setTextColor(textColor);
        // The border is 1.5dp in the text colour, so it changes with night mode too.
        pageSizeFrame.setStroke(DisplayUtil.dpToPx(getContext(), 1.5f), textColor);
    }

    @Override
    public void onClick(View v) {
        // Without a controller every click is ignored, the menu and popup included.
        if (controller == null) {
            return;
        }
        // Read at click time and may be null; the back and forward branches then do nothing.
        BrowserTab tab = controller.getTabManager().getCurrentTab();
        if (v == backButton) {
            if (tab != null) {
                // A normal step back comes first. The home page is loaded only when there is no
                // earlier page but hasHistory is true, and with neither nothing happens.
                if (tab.canGoBack()) {
                    tab.goBack();
                } else if (tab.hasHistory()) {
                    // A page opened straight into a new tab has no page behind it: back leads
                    // home.
                    tab.loadUrl("file:///android_asset/index.html", null);
                }
            }
        } else if (v == forwardButton) {
            if (tab != null) {
                tab.goForward();
            }
        } else if (v == menuButton) {
            MainMenuDialog.getInstance().showMenu(activity, controller);
        } else {
            // The popup is anchored to this bar.
            new AddPagePopup(activity, controller).show(this);
        }
    }
}
