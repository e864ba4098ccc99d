/*
 * Shows the browser's settings page as a proxy screen inside a host activity, and sends every row
 * tap to one click handler that switches on the view id. Three rows open a choice dialog. The
 * picked index is saved through SettingsHelper and then shown again in the row summaries. The
 * other rows launch child screens, open the store page, share a recommendation, open a group-join
 * link or start an update check. onCreate must set the layout before looking up any row, and the
 * summaries are refreshed once at creation and again after each choice.
 */
package com.pelnotix.browser.activity.childs.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.activity.base.StarBasBaseActivity;
import com.pelnotix.browser.activity.base.StarBasProxyActivity;
import com.pelnotix.browser.activity.main.dialog.ShareDialog;
import com.pelnotix.browser.config.SettingsHelper;
import com.pelnotix.browser.launcher.ActivityLauncher;
import com.pelnotix.browser.util.AppUpdateHelper;
import com.pelnotix.browser.util.ToastUtil;
import com.pelnotix.browser.util.ui.StatusBarUtil;
import com.pelnotix.browser.view.dialog.ChoiceDialog;

/**
 * Settings screen that runs inside a host activity: views come from findViewById, intents are
 * started through hostActivity, and every row sends its click to onClick by view id.
 */
public class SettingActivity extends StarBasProxyActivity implements View.OnClickListener {
    private boolean initialized = false;

    /**
     * The host passed here is the context that the store intent, the choice dialogs, the child
     * launches, the share dialog and the update check all use.
     */
    public SettingActivity(StarBasBaseActivity hostActivity) {
        super(hostActivity);
    }

    /**
     * Opens the store details page for the given package through the market: scheme. When no app
     * can handle the scheme, startActivity throws ActivityNotFoundException and a toast is shown
     * instead of a crash.
     */
    private void openMarket(String pkg) {
        Uri uri = Uri.parse("market://details?id=" + pkg);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The flag starts the store screen in a new task rather than on the host's back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            hostActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.showMessage("未安装应用市场");
        }
    }

    /**
     * Copies the current display names from SettingsHelper into the three summary rows. It only
     * reads views, so onCreate must already have set the layout. It runs again after each choice
     * dialog saves a new value.
     */
    private void updateSettingSummaries() {
        // 更新搜索引擎、文字大小、UA切换的显示文字
        ((TextView) findViewById(R.id.textview_search_engines)).setText(SettingsHelper.getSearchEngineName());
        ((TextView) findViewById(R.id.textview_text_size)).setText(SettingsHelper.getTextSizeName());
        ((TextView) findViewById(R.id.textview_webview_ua)).setText(SettingsHelper.getUserAgentName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below.
        setContentLayout(R.layout.activity_setting);

        StatusBarUtil.setStatusBarColor(hostActivity, Color.WHITE, true);

        ((TextView) findViewById(R.id.tv_title)).setText("设置");
        // Each clickable row registers this class as its listener, so onClick dispatches by view
        // id; a row left out of this list never reaches its case.
        findViewById(R.id.tv_back).setOnClickListener(this);

        findViewById(R.id.rl_search_engines).setOnClickListener(this);

        findViewById(R.id.rl_text_size).setOnClickListener(this);

        findViewById(R.id.rl_webview_ua).setOnClickListener(this);

        findViewById(R.id.rl_webview_ad).setOnClickListener(this);

        findViewById(R.id.rl_webview_clean_data).setOnClickListener(this);

        findViewById(R.id.rl_app_about).setOnClickListener(this);

        findViewById(R.id.rl_app_add_stars).setOnClickListener(this);

        findViewById(R.id.rl_app_recommend).setOnClickListener(this);

        findViewById(R.id.rl_feed_back).setOnClickListener(this);

        findViewById(R.id.rl_app_check_update).setOnClickListener(this);

        // 更新设置项目的Summary显示内容
        updateSettingSummaries();
    }

    /**
     * 使用QQ打开加群页面
     *
     * @param key QQ群的GroupKey
     * @return true：可以启动QQ，否则不可以
     */
    public boolean joinQqGroup(String key) {
        Intent intent = new Intent();
        // The key is appended to a URL that is already percent-encoded inside the custom-scheme
        // URI, so the key must itself be URL-safe.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        // Any exception from startActivity, not only a missing handler, makes the method return
        // false.
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        // Views with no case here fall to default and do nothing.
        switch (v.getId()) {
            case R.id.tv_back: {
                finishActivity();
                break;
            }
            case R.id.rl_search_engines: {
                // 搜索引擎
                String[] names = hostActivity.getResources().getStringArray(R.array.search_engines_names);
                // The picked position indexes the search_engines_names array shown here, so that
                // array's order must match the indices SettingsHelper.selectSearchEngine accepts.
                // The current name is passed as the dialog's present choice.
                ChoiceDialog.show(hostActivity, names,
                        SettingsHelper.getSearchEngineName(),
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // 保存所选的搜索引擎
                                SettingsHelper.selectSearchEngine(position);
                                // 更新设置项目的Summary显示内容
                                updateSettingSummaries();
                            }
                        });
                break;
            }
            case R.id.rl_text_size: {
                // 字体大小
                String[] sizes = hostActivity.getResources().getStringArray(R.array.webview_text_size_names);
                // Same pattern as the search engine row: the list position is saved through
                // SettingsHelper, then the summaries are redrawn.
                ChoiceDialog.show(hostActivity, sizes,
                        SettingsHelper.getTextSizeName(),
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                SettingsHelper.selectTextSize(position);
                                // 更新设置项目的Summary显示内容
                                updateSettingSummaries();
                            }
                        });
                break;
            }
            case R.id.rl_webview_ua: {
                // 用户终端
                String[] names = hostActivity.getResources().getStringArray(R.array.webview_user_agent_names);
                // Again the position indexes webview_user_agent_names, so that array and
                // SettingsHelper.selectUserAgent must agree on order.
                ChoiceDialog.show(hostActivity, names,
                        SettingsHelper.getUserAgentName(),
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                SettingsHelper.selectUserAgent(position);
                                // 更新设置项目的Summary显示内容
                                updateSettingSummaries();
                            }
                        });
                break;
            }
            // The three navigation rows each hand a target class to ActivityLauncher, with the
            // host as the starting context.
            case R.id.rl_webview_ad: {
                // 跳转至广告屏蔽界面
                ActivityLauncher.getInstance().launch(hostActivity, AdBlockActivity.class);
                break;
            }
            case R.id.rl_app_about: {
                // 跳转至关于界面
                ActivityLauncher.getInstance().launch(hostActivity, AboutActivity.class);
                break;
            }
            case R.id.rl_webview_clean_data: {
                // 跳转至清理数据
                ActivityLauncher.getInstance().launch(hostActivity, CleanActivity.class);
                break;
            }
            // Passing this app's own package name makes the store open this app's page.
            case R.id.rl_app_add_stars: {
                // 跳转至应用市场
                openMarket(StarApplication.getInstance().getPackageName());
                break;
            }
            case R.id.rl_app_recommend: {
                // 推荐给好友
                String appName = StarApplication.getInstance().getResources().getString(R.string.app_name);
                // The share text names the app from the app_name string and links to a download
                // page keyed by the package name; the next line appends a sign-off that names the
                // app again.
                String content = "推荐【" + appName + "】一款轻量级安全极速浏览器。赶快来下载吧http://a.app.qq.com/o/simple.jsp?pkgname=" + StarApplication.getInstance().getPackageName();
                content = content + "\n—来自@" + appName;
                ShareDialog.getInstance().share(hostActivity, content);
                break;
            }
            // joinQqGroup returns false when no app accepts the group link, and that case is
            // reported with a toast.
            case R.id.rl_feed_back: {
                // 反馈建议
                if (!joinQqGroup("YOUR_QQ_GROUP_KEY")) {
                    ToastUtil.showMessage("未安装QQ");
                }
                break;
            }
            case R.id.rl_app_check_update: {
                // 检查更新
                ToastUtil.showMessage("检查更新");
                // 手动检查应用升级，显示结果
                AppUpdateHelper.checkUpdate(hostActivity, true);
                break;
            }
            default: {
                break;
            }
        }
    }
}
