/*
 * About screen that a StarBasBaseActivity host draws as a proxy. It sets a fixed title, shows the
 * app's version name from SystemHelper, and wires two rows. The update row asks AppUpdateHelper to
 * check for updates with the host as context, and the back row closes the screen through
 * finishActivity.
 */
package com.pelnotix.browser.activity.childs.setting;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.activity.base.StarBasBaseActivity;
import com.pelnotix.browser.activity.base.StarBasProxyActivity;
import com.pelnotix.browser.util.AppUpdateHelper;
import com.pelnotix.browser.util.SystemHelper;
import com.pelnotix.browser.util.ui.StatusBarUtil;

public class AboutActivity extends StarBasProxyActivity implements View.OnClickListener {

    private TextView versionView;

    public AboutActivity(StarBasBaseActivity activity) {
        super(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentLayout(R.layout.activity_about);
        StatusBarUtil.setStatusBarColor(hostActivity, Color.WHITE, true);
        ((TextView) findViewById(R.id.tv_title)).setText("关于京彩");
        findViewById(R.id.rl_app_update).setOnClickListener(this);
        findViewById(R.id.tv_back).setOnClickListener(this);

        versionView = (TextView) findViewById(R.id.textView_app_version_name);
        // The version name is wrapped in a prefix and suffix; a name of 1.2 shows as V1.2 followed
        // by the suffix character.
        versionView.setText("V" + SystemHelper.getInstance().getVersionName() + "版");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_app_update: {
                // The host activity is passed because this proxy is not itself an Activity.
                AppUpdateHelper.checkUpdate(hostActivity, true);
            }
            break;

            case R.id.tv_back: {
                finishActivity();
            }
            break;
        }
    }
}
