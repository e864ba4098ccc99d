package com.pelnotix.browser.activity.main.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.browser.controller.BrowserController;
import com.pelnotix.browser.browser.webview.nightmode.NightModeHelper;
import com.pelnotix.browser.util.DisplayUtil;
import com.pelnotix.browser.util.ViewUtils;

/**
 * The bar that takes the bottom bar's place while a home-page channel is dragged: dropping the
 * channel on "添加到桌面" makes a home-screen shortcut, on "删除" removes it. The one under the
 * finger is shown selected.
 */
public class BottomChannelTabView extends LinearLayout implements View.OnClickListener {

    /**
     * Told when the bar asks to be shown or hidden.
     */
    public interface ShowNavChannelTabViewListener {
        void showChannelEditBar(boolean display);
    }

    private final TextView textViewChannelAddDesk;
    private final TextView textViewChannelDelete;
    private ShowNavChannelTabViewListener listener;

    public BottomChannelTabView(Activity activity, BrowserController controller) {
        super(activity);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 48 dp, the same as the bottom bar whose place this takes.
        setMinimumHeight(DisplayUtil.dpToPx(activity, 48));

        // Built with the bottom bar's cell builder, so both targets get equal width.
        textViewChannelAddDesk = BottomNavTabView.addButton(this, "添加到桌面", this);
        textViewChannelDelete = BottomNavTabView.addButton(this, "删除", this);
        setNightMode(NightModeHelper.isNightMode());
    }

    /**
     * A drop target's background: the highlight colour while selected, clear otherwise.
     */
    private StateListDrawable targetBackground() {
        StateListDrawable background = new StateListDrawable();
        // The selected state must come first. StateListDrawable picks the first matching entry,
        // and the empty set matches every state.
        background.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(ViewUtils.getColor(R.color.pop_item_select_bg)));
        background.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return background;
    }

    public void setShowNavChannelTabViewListener(ShowNavChannelTabViewListener listener) {
        this.listener = listener;
    }

    public TextView getTextViewChannelAddDesk() {
        return textViewChannelAddDesk;
    }

    public TextView getTextViewChannelDelete() {
        return textViewChannelDelete;
    }

    public void setNightMode(boolean isNightMode) {
        // Same background and text colour as the bottom bar.
        int textColor = BottomNavTabView.applyBarColors(this, isNightMode);
        textViewChannelAddDesk.setTextColor(textColor);
        textViewChannelDelete.setTextColor(textColor);
        // Each target gets its own drawable. One instance shared by two views would share its
        // selected state.
        textViewChannelAddDesk.setBackground(targetBackground());
        textViewChannelDelete.setBackground(targetBackground());
    }

    /**
     * The targets only work as drop points; a tap on one (no drag under way) just puts the bottom
     * bar back.
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.showChannelEditBar(false);
        }
    }
}
