/*
 * Hosts the browser. onCreate builds a BrowserController, attaches a MainActivityUi to it,
 * registers it with StarApplication, and then replays the launch intent through onNewIntent. Back
 * presses, menu opening, shortcut intents and resume all go through the public browserController
 * field, so it has to exist before any of them run.
 */
package com.pelnotix.browser.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.Window;

import com.pelnotix.browser.R;
import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.activity.main.dialog.MainMenuDialog;
import com.pelnotix.browser.activity.main.ui.BrowserUi;
import com.pelnotix.browser.activity.main.ui.MainActivityUi;
import com.pelnotix.browser.browser.controller.BrowserController;
import com.pelnotix.browser.browser.webview.tab.BrowserTab;
import com.pelnotix.browser.util.ui.StatusBarUtil;

public class MainBaseActivity extends Activity {

    public BrowserController browserController;

    @Override
    public void onBackPressed() {
        // Back first closes an open panel through showSearch(false, null). Otherwise it steps back
        // in the current tab's history, or closes a tab that has no history and is on a page other
        // than the bundled home page. It finishes the activity only from that home page. With no
        // current tab, back does nothing.
        if (browserController.isPanelShowing()) {
            browserController.showSearch(false, null);
        } else {
            BrowserTab tab = browserController.getTabManager().getCurrentTab();
            if (tab != null) {
                if (tab.canGoBack()) {
                    tab.goBack();
                } else if (!"file:///android_asset/index.html".equals(tab.getUrl())) {
                    browserController.closeTab(tab);
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before any content view is set, so it runs ahead of the
        // UI creation below.
        super.onCreate(savedInstanceState);

        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 设置沉浸式状态栏
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.app_style_blue), false);

        // 实例化各种数据模型类
        browserController = new BrowserController(this);
        // 设置UI
        BrowserUi mainActivityUi = new MainActivityUi(this, browserController);

        // 设置数据模型和UI类
        browserController.setUi(mainActivityUi);

        // Registering the controller makes it reachable through StarApplication from outside this
        // activity.
        StarApplication.getInstance().setBrowserEngine(browserController);

        // 获取Intent，查看是否需要打开窗口并载入URL
        onNewIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A single placeholder item gives the options menu some content, so pressing the menu key
        // reaches onMenuOpened.
        menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // 弹出菜单
        MainMenuDialog.getInstance().showMenu(this, browserController);
        // The app's own MainMenuDialog, bound to the controller, is shown in place of the system
        // menu panel.
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Only shortcut intents with this action and a non-empty SHORT_CUT_KEY_NAME_URL extra
            // open a page; any other intent is ignored. The controller null check guards the call
            // if the controller is not built yet.
            if ("com.pelnotix.browser.activity.main.MainHomeActivity.action.Shortcut".equals(intent.getAction())) {
                String stringExtra = intent
                        .getStringExtra("SHORT_CUT_KEY_NAME_URL");
                if (!TextUtils.isEmpty(stringExtra)) {
                    if (browserController != null) {
                        browserController.openUrl(stringExtra, false, true);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (browserController != null) {
            browserController.onResume();
        }
    }

}
