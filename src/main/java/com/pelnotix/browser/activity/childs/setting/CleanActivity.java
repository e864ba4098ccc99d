/*
 * Data-clearing screen with one row for each kind of stored browser data, drawn by a
 * StarBasBaseActivity host. onCreate routes every row to onClick, which calls the matching clear
 * method and then shows a toast. The toast follows each call unconditionally, since no method
 * returns a result. The methods reach different stores: WebView cookies, the app's own history in
 * DataManager, WebViewDatabase form and credential data, the active WebView's cache and form data,
 * and GeolocationPermissions.
 */
package com.pelnotix.browser.activity.childs.setting;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.activity.base.StarBasBaseActivity;
import com.pelnotix.browser.activity.base.StarBasProxyActivity;
import com.pelnotix.browser.browser.controller.BrowserController;
import com.pelnotix.browser.data.DataManager;
import com.pelnotix.browser.util.ToastUtil;
import com.pelnotix.browser.util.ui.StatusBarUtil;

public class CleanActivity extends StarBasProxyActivity implements View.OnClickListener {


    public CleanActivity(StarBasBaseActivity activity) {
        super(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentLayout(R.layout.activity_clean);
        StatusBarUtil.setStatusBarColor(hostActivity, Color.WHITE, false);
        ((TextView) findViewById(R.id.tv_title)).setText("清理数据");
        findViewById(R.id.tv_back).setOnClickListener(this);
        // Each row id set here needs a matching case in onClick; a row without one does nothing
        // when tapped.
        findViewById(R.id.rl_input_history).setOnClickListener(this);
        findViewById(R.id.rl_webview_history).setOnClickListener(this);
        findViewById(R.id.rl_app_catch_file).setOnClickListener(this);
        findViewById(R.id.rl_cookies).setOnClickListener(this);
        findViewById(R.id.rl_input_password).setOnClickListener(this);
        findViewById(R.id.rl_location).setOnClickListener(this);
    }

    /**
     * Cookies
     */
    public void clearCookies() {
        CookieManager.getInstance().removeAllCookie();
        CookieManager cookieManager = CookieManager.getInstance();
        // API 21 and above use the asynchronous removeAllCookies with no callback. Older releases
        // need a CookieSyncManager instance created before the cookie manager is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
        } else {
            CookieSyncManager.createInstance(StarApplication.getInstance());
            cookieManager.removeAllCookie();
        }
    }

    /**
     * 浏览历史
     */
    public void clearWebViewHistory() {
        // Only the app's own history store is cleared here; the WebView's back and forward list is
        // not touched.
        DataManager.getInstance().getHistory().clearHistory();
    }

    /**
     * 表单自动填充记录
     */
    public void clearFormHistory() {
        // Clears the stored autofill data for the whole app first. It then clears the current
        // WebView's form data only when both a browser engine and its WebView exist.
        WebViewDatabase.getInstance(StarApplication.getInstance()).clearFormData();
        BrowserController browser = StarApplication.getInstance().getBrowserEngine();
        if (browser != null) {
            WebView view = browser.getWebView();
            if (view != null) {
                view.clearFormData();
            }
        }
    }

    /**
     * 表单自动填充记录密码
     */
    public void clearPasswords() {
        WebViewDatabase instance = WebViewDatabase.getInstance(StarApplication.getInstance());
        // Saved site logins and stored HTTP authentication credentials are separate tables, so
        // each needs its own call.
        instance.clearUsernamePassword();

        instance.clearHttpAuthUsernamePassword();
    }

    /**
     * 网页缓存; the WebView cache is shared by all tabs, so clearing it through one view clears it
     * for all.
     */
    public void clearCache() {
        BrowserController browser = StarApplication.getInstance().getBrowserEngine();
        // Does nothing when there is no browser engine or WebView. Passing true also deletes the
        // cache files on disk, not only the ones in memory.
        if (browser != null && browser.getWebView() != null) {
            browser.getWebView().clearCache(true);
        }
    }

    /**
     * 位置授权记录
     */
    public void clearLocation() {
        GeolocationPermissions instance = GeolocationPermissions.getInstance();
        // Removes the stored geolocation grant of every origin.
        instance.clearAll();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finishActivity();
                break;
            case R.id.rl_input_history:
                clearFormHistory();
                ToastUtil.showMessage("清理输入历史成功");
                break;
            case R.id.rl_webview_history:
                clearWebViewHistory();
                ToastUtil.showMessage("清理浏览历史成功");
                break;
            case R.id.rl_app_catch_file:
                clearCache();
                ToastUtil.showMessage("清理缓存成功");
                break;
            case R.id.rl_cookies:
                clearCookies();
                ToastUtil.showMessage("清理Cookies成功");
                break;
            case R.id.rl_input_password:
                clearPasswords();
                ToastUtil.showMessage("清理表单密码成功");
                break;
            case R.id.rl_location:
                clearLocation();
                ToastUtil.showMessage("位置授权");
                break;
        }
    }
}
