/*
 * Ad-filter settings screen that a StarBasBaseActivity host draws as a proxy. It sets the title,
 * hooks up the back button, and finds two check boxes. Both check boxes have listeners with empty
 * bodies, so toggling them changes only their state on screen.
 */
package com.pelnotix.browser.activity.childs.setting;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.activity.base.StarBasBaseActivity;
import com.pelnotix.browser.activity.base.StarBasProxyActivity;
import com.pelnotix.browser.util.ui.StatusBarUtil;

public class AdBlockActivity extends StarBasProxyActivity implements View.OnClickListener {

    private CheckBox checkedCheckBox;
    private CheckBox toastCheckBox;

    public AdBlockActivity(StarBasBaseActivity activity) {
        super(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentLayout(R.layout.activity_ad_block);
        // The status bar goes white with the same flag as the about screen.
        StatusBarUtil.setStatusBarColor(hostActivity, Color.WHITE, true);

        ((TextView) findViewById(R.id.tv_title)).setText("广告过滤");
        findViewById(R.id.tv_back).setOnClickListener(this);

        checkedCheckBox = (CheckBox) findViewById(R.id.checkBox_id_checked);
        toastCheckBox = (CheckBox) findViewById(R.id.checkBox_id_toast);

        checkedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
        toastCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
        hostActivity.getFragmentManager().beginTransaction();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                // Closes through the proxy rather than calling finish on the host directly.
                finishActivity();
                break;
        }
    }
}
