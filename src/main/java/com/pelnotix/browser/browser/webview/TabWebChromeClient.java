package com.pelnotix.browser.browser.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelnotix.browser.activity.main.ui.BrowserUi;
import com.pelnotix.browser.browser.webview.tab.BrowserTab;
import com.pelnotix.browser.data.DataManager;
import com.pelnotix.browser.util.LogUtils;
import com.pelnotix.browser.util.ToastUtil;

/**
 * A tab's WebChromeClient: passes on the load progress, keeps the page's title and icon, and
 * opens the system file picker for a page's file input.
 */
public class TabWebChromeClient extends WebChromeClient {
    private static final String TAG = "TabWebChromeClient";

    /**
     * Request code of the file picker; MainHomeActivity.onActivityResult answers it.
     */
    public static final int REQUEST_FILE_CHOOSER = 5;

    private final BrowserTab tab;

    public TabWebChromeClient(BrowserTab tab) {
        this.tab = tab;
    }

    /**
     * Only the tab on screen drives the progress bar.
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        BrowserUi ui = TabWebViewClient.getUi(tab);
        if (ui != null && TabWebViewClient.isCurrentTab(tab)) {
            ui.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // Kept even for a background tab, so its tab entry shows the right title.
        tab.tabState.title = title;
        BrowserUi ui = TabWebViewClient.getUi(tab);
        if (ui != null) {
            ui.onTabDataChanged(tab);
        }
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
        tab.tabState.favicon = icon;
        String url = tab.getUrl();
        // Only web addresses get an icon in history, matching what onPageFinished records.
        if (URLUtil.isNetworkUrl(url)) {
            DataManager.getInstance().getHistory().updateFavicon(url, icon);
        }
        BrowserUi ui = TabWebViewClient.getUi(tab);
        if (ui != null) {
            ui.onTabDataChanged(tab);
        }
    }

    /**
     * The callback is kept on the tab and answered once from the activity's result; a callback
     * still waiting from an earlier picker is answered empty first.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        ValueCallback<Uri[]> pending = tab.getFilePathCallback();
        if (pending != null) {
            // The slot is cleared before the old callback is answered, so the old wrapper does not
            // clear anything itself.
            tab.setFilePathCallback(null);
            pending.onReceiveValue(null);
        }
        Activity activity = tab.getActivity();
        if (activity == null) {
            // With no activity, returning false tells the WebView this client will not answer the
            // callback.
            return false;
        }
        tab.setFilePathCallback(new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                // Cleared first so the page's callback is answered only once.
                if (tab.getFilePathCallback() == this) {
                    tab.setFilePathCallback(null);
                }
                // Answers this page's callback even if a later picker has taken the tab's slot.
                filePathCallback.onReceiveValue(value);
            }
        });
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(getMimeType(fileChooserParams));
        try {
            activity.startActivityForResult(intent, REQUEST_FILE_CHOOSER);
        } catch (ActivityNotFoundException e) {
            LogUtils.logError(TAG, "no file picker: " + e);
            ToastUtil.showMessage("没有可用的文件管理器");
            // Goes through the wrapper, so the slot is freed and the page is not left waiting.
            ValueCallback<Uri[]> callback = tab.getFilePathCallback();
            if (callback != null) {
                callback.onReceiveValue(null);
            }
        }
        // True on both paths, because the callback has been answered or will be.
        return true;
    }

    /**
     * The page's one accepted type, e.g. "image/*"; several or none accept any file.
     */
    private String getMimeType(FileChooserParams params) {
        if (params != null) {
            String[] types = params.getAcceptTypes();
            if (types != null && types.length == 1 && !TextUtils.isEmpty(types[0]) && types[0].contains("/")) {
                return types[0];
            }
        }
        return "*/*";
    }
}
