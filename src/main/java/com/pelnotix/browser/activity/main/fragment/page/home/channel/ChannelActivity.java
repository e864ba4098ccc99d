/*
 * Shows the channel picker screen inside a host activity. It sets the layout, a white status bar
 * and the title, then places a ChannelFragment into the sub-page container and registers itself as
 * the fragment's change listener before the fragment is added. Any channel change the fragment
 * reports sets a flag. Leaving through the back key or the back button finishes with RESULT_OK and
 * puts that flag under "is_home_channel_changed", so the caller learns whether any change was
 * reported.
 */
package com.pelnotix.browser.activity.main.fragment.page.home.channel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.activity.base.StarBasBaseActivity;
import com.pelnotix.browser.activity.base.StarBasProxyActivity;
import com.pelnotix.browser.util.ui.FragmentUtil;
import com.pelnotix.browser.util.ui.StatusBarUtil;

public class ChannelActivity extends StarBasProxyActivity implements View.OnClickListener, ChannelFragment.ChannelChangeListener {

    /**
     * Starts false and is only ever set to true, so a single change during the visit is enough for
     * a change to be reported on exit.
     */
    private boolean homeChannelChanged = false;
    public ChannelActivity(StarBasBaseActivity activity) {
        super(activity);
    }

    private void initExtras() {
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_home_channel_changed",homeChannelChanged);
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK,intent);
        finishActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentLayout(R.layout.activity_channel);
        StatusBarUtil.setStatusBarColor(hostActivity,Color.WHITE,true);

        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText("频道");

        findViewById(R.id.tv_back).setOnClickListener(this);
        ChannelFragment channelFragment = new ChannelFragment();
        // The listener must be set before the fragment builds its view, because the fragment hands
        // it to its adapter at that point.
        channelFragment.setChannelChangeListener(this);

        FragmentUtil.replaceFragment(hostActivity.getFragmentManager(), channelFragment,R.id.sub_channel_page);

        initExtras();
    }

    @Override
    public boolean onBackPressed() {
        // The back key goes through finishWithResult so the caller gets the flag on this path as
        // well, and true is returned once the activity has been finished.
        finishWithResult();
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                finishWithResult();
                break;
        }
    }

    @Override
    public void onChannelChanged() {
        homeChannelChanged = true;
    }
}
