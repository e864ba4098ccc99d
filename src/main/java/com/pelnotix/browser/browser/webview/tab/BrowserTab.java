/*
 * Wraps one browser tab around a WebView. It installs the tab's page clients and download
 * listener, keeps the shown URL, title, favicon and security state in a TabState, and acts on
 * long-press menu choices. Loads go through loadUrl, which resets the TabState and tells the
 * controller before the WebView starts loading. TabManager enables the context menu only on the
 * selected tab: enabling resumes the WebView and registers the long-press hook, and disabling
 * pauses it and removes the hook. A long press opens the shared HomePopWindow, which calls
 * onMenuItemSelected back with the action and its text.
 */
package com.pelnotix.browser.browser.webview.tab;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.config.SettingsHelper;
import com.pelnotix.browser.activity.childs.image.LookImageActivity;
import com.pelnotix.browser.activity.main.dialog.ShareDialog;
import com.pelnotix.browser.browser.controller.BrowserController;
import com.pelnotix.browser.browser.webview.CustomWebView;
import com.pelnotix.browser.browser.webview.TabWebChromeClient;
import com.pelnotix.browser.browser.webview.TabWebViewClient;
import com.pelnotix.browser.browser.webview.WebViewManager;
import com.pelnotix.browser.browser.webview.popup.HomePopWindow;
import com.pelnotix.browser.browser.webview.popup.MenuConfig;
import com.pelnotix.browser.util.ToastUtil;

import java.util.Map;

public class BrowserTab implements View.OnCreateContextMenuListener, DownloadListener, HomePopWindow.OnMenuItemClickListener {


    public ValueCallback<Uri[]> filePathCallback;
    Context context;
    private BrowserController browserController;
    /**
     * Decoded once and shared by every tab.
     */
    private static Bitmap defaultFavicon;
    private BrowserTab parentTab;

    public enum SecurityState {
        SECURITY_STATE_NOT_SECURE,
        SECURITY_STATE_SECURE,
        SECURITY_STATE_MIXED,
        SECURITY_STATE_BAD_CERTIFICATE
    }

    /**
     * Per-page display state; loadUrl replaces it as a whole rather than editing it in place.
     */
    public static class TabState {
        public Bitmap favicon;
        public String url;
        public String originalUrl;
        public String title;
        SecurityState securityState;
        boolean incognito;



        /**
         * originalUrl starts equal to url. A URL that URLUtil reads as https is marked secure;
         * anything else, such as an http page or an empty string, is marked not secure. title
         * stays null, which getTitle turns into the loading label while the tab is loading.
         */
        TabState(Context context, boolean incognito, String url, Bitmap favicon) {
            this.incognito = incognito;
            this.url = url;
            this.originalUrl = url;
            if (URLUtil.isHttpsUrl(url)) {
                this.securityState = SecurityState.SECURITY_STATE_SECURE;
            } else {
                this.securityState = SecurityState.SECURITY_STATE_NOT_SECURE;
            }
            this.favicon = favicon;

        }

        /**
         * Blank state for a new tab: empty URLs, the new-tab title, and not secure.
         */
        public TabState(Context context, boolean incognito) {
            this.incognito = incognito;
            this.url = "";
            this.originalUrl = "";
            this.title = "新标签页";
            this.securityState = SecurityState.SECURITY_STATE_NOT_SECURE;
        }
    }




    private ValueCallback<Uri> uploadMessage;
    private boolean loading;
    private boolean contextMenuEnabled;

    private View customView;
    public TabState tabState;
    private WebViewManager webViewManager;
    private WebView webView;
    /**
     * The blank state is created before the WebView is bound, so the controller's change callback
     * already sees a tab state.
     */
    BrowserTab(BrowserController browserController, WebView webView) {
        this.browserController = browserController;
        webViewManager = WebViewManager.getInstance();
        context = this.browserController.getContext();
        tabState = new TabState(context, false);
        setWebView(webView);
    }

    /**
     * Synchronized so that concurrent first calls decode the resource only once.
     */
    private static synchronized Bitmap getDefaultFavicon(Context context) {
        if (defaultFavicon == null) {
            defaultFavicon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_web_browser_default_favicon);
        }
        return defaultFavicon;
    }

    public void applySettings() {
        WebViewManager.getInstance().applyWebSettings(getWebView().getSettings());
    }

    public void setCustomView(View view) {
        customView = view;
    }

    public void setFilePathCallback(ValueCallback<Uri[]> callback) {
        filePathCallback = callback;
    }

    /**
     * Set by the WebViewClient as a page starts and finishes, so the loading title is not kept
     * after the page is done.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Passing the same instance returns early, so clients are not installed twice. The controller
     * is told before the field changes, so during its callback getWebView still returns the old
     * WebView. Passing null only detaches; destroying the old WebView is up to the caller.
     */
    public void setWebView(WebView webView) {
        if (this.webView == webView) {
            return;
        }
        browserController.onWebViewChanged(this, webView);
        this.webView = webView;
        if (this.webView!= null) {
            // Each binding gets fresh clients tied to this tab, so the WebView's callbacks update
            // this tab's state.
            this.webView.setWebViewClient(new TabWebViewClient(this));
            this.webView.setWebChromeClient(new TabWebChromeClient(this));
            this.webView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            this.webView.setDownloadListener(this);
            this.webView.requestFocus();
        }

    }

    @Override
    public void onMenuItemSelected(WebView webview, int type, int action, String extra) {
        // The two new-window actions differ only in the third openUrl argument.
        if (action == MenuConfig.ACTION_NEW_WINDOW) {
            browserController.openUrl(extra, true, true, false, null);
        } else if (action == MenuConfig.ACTION_NEW_BACKGROUND_WINDOW) {
            browserController.openUrl(extra, true, false, false, null);
        } else if ((action == MenuConfig.ACTION_COPY_LINK) ||
                (action == MenuConfig.ACTION_COPY_EMAIL) ||
                (action == MenuConfig.ACTION_COPY_NUMBER)) {
            // Below API 11 only the older text clipboard exists, so this branch copies on both
            // kinds of device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText("复制网址", extra));
            } else {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(extra);
            }

            ToastUtil.showMessage("复制成功");




        } else if (action == MenuConfig.ACTION_SHARE) {
            BrowserController controller = StarApplication.getInstance().getBrowserEngine();
            if (controller != null) {
                Activity activity = controller.getActivity();
                if (activity != null) {
                    String appName = context.getResources().getString(R.string.app_name);
                    // Shares the text with a line naming the app appended after it.
                    ShareDialog.getInstance().share(activity, extra + "\n—来自@" + appName);
                }
            }
        } else if (action == MenuConfig.ACTION_SHARE_IMAGE) {
            BrowserController controller = StarApplication.getInstance().getBrowserEngine();
            if (controller != null) {
                Activity activity = controller.getActivity();
                if (activity != null) {
                    ShareDialog.getInstance().shareImageUrl(activity, extra);
                }
            }
        } else if (action == MenuConfig.ACTION_VIEW_IMAGE) {
            BrowserController controller = StarApplication.getInstance().getBrowserEngine();
            if (controller != null) {
                Activity activity = controller.getActivity();
                if (activity != null) {
                    LookImageActivity.start(activity, null, extra);
                }
            }
        } else if (action == MenuConfig.ACTION_SCAN_QR) {
            // Here extra is the decoded QR text. It is loaded in the controller's current tab,
            // which need not be this one, and text that is not a valid URL becomes a search.
            BrowserController controller =  StarApplication.getInstance().getBrowserEngine();
            BrowserTab tab = controller.getTabManager().getCurrentTab();
            if (tab != null) {
                tab.loadInput(extra);
            }
        } else if (action == MenuConfig.ACTION_SAVE_IMAGE) {
            // Saving an image uses the normal download path, with type image/jpeg and a length of
            // 0.
            onDownloadStart(extra, null, null, "image/jpeg", 0);
        } else if (action == MenuConfig.ACTION_SEND_EMAIL) {
            Intent send = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + extra));
            context.startActivity(send);
        } else if ((action == MenuConfig.ACTION_SAVE_CONTACT_EMAIL) ||
                (action == MenuConfig.ACTION_SAVE_CONTACT_PHONE)
        ) {
            Intent saveContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT, Uri.parse(ContactsContract.Contacts.CONTENT_URI + "1"));
            saveContactIntent.setType("vnd.android.cursor.item/person");
            saveContactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            saveContactIntent.setType(ContactsContract.RawContacts.CONTENT_ITEM_TYPE);

            // The entry's action tells whether extra is an email address or a phone number, and so
            // which insert field it goes into.
            if (action == MenuConfig.ACTION_SAVE_CONTACT_EMAIL)
                saveContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, extra);
            else
                saveContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, extra);
            context.startActivity(saveContactIntent);
        } else if (action == MenuConfig.ACTION_SEND_SMS) {
            Uri uri = Uri.parse("smsto:" + extra); // 对方收件人的手机号码
            Intent it = new Intent(Intent.ACTION_SENDTO, uri);
            context.startActivity(it);
        } else if (action == MenuConfig.ACTION_DIAL) {
            Uri uri = Uri.parse("tel:" + extra);
            Intent it = new Intent(Intent.ACTION_DIAL, uri);
            context.startActivity(it);

        }

    }

    /**
     * For example, "cats and dogs" is not a valid URL, so the tab loads the search prefix followed
     * by "cats%20and%20dogs".
     */
    public void loadInput(String q) {
        if (URLUtil.isValidUrl(q)) {
            loadUrl(q, null);
        } else {
            String searchUrl = SettingsHelper.getSearchEngineValue();
            loadUrl(searchUrl + Uri.encode(q), null);
        }
    }

    /**
     * Does nothing when no WebView is bound. It sets loading and a new TabState with a null title
     * before loading, so getTitle shows the loading label until a title arrives.
     */
    public void loadUrl(String url, Map<String, String> headers) {
        if (webView != null) {
            loading = true;
            tabState = new TabState(context, false, url, null);
            browserController.onLoadStarted(this, webView, null);
            webView.loadUrl(url, headers);
        }
    }

    public Activity getActivity() {
        return browserController.getActivity();
    }


    public BrowserController getController() {
        return browserController;
    }


    /**
     * True when the WebView can go back, or when the tab shows any non-empty URL other than the
     * bundled start page. For example, the first page loaded in a fresh tab counts, but a blank
     * new tab does not.
     */
    public boolean hasHistory() {
        boolean hasHistory = canGoBack();
        if (!hasHistory) {
            String url = tabState.url;
            if (!TextUtils.isEmpty(url) && !(url.equals("file:///android_asset/index.html"))) {
                hasHistory = true;
            }
        }
        return hasHistory;
    }

    public boolean canGoBack() {
        return (webView != null) ? webView.canGoBack() : false;
    }

    public boolean canGoForward() {
        return (webView != null) ? webView.canGoForward() : false;
    }

    public void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    public void goForward() {
        if (webView != null) {
            webView.goForward();
        }
    }

    public void refresh() {
        getController().getWebViewFactory().prepareForReload(webView);
        if (webView != null) {
            webView.reload();
        }
    }

    public void stopLoading() {
        if (webView != null) {
            webView.stopLoading();
        }
    }

    public BrowserTab getParentTab() {
        return parentTab;
    }

    public WebView getWebView() {
        return webView;
    }

    public View getCustomView() {
        return customView;
    }

    /**
     * Detaches first, so the controller is notified and the field is cleared, and only then
     * destroys the old instance. This way the change callback never sees a destroyed WebView on
     * the tab.
     */
    public void destroyWebView() {

        if (webView != null) {
            WebView oldWebView = webView;
            setWebView(null);
            oldWebView.destroy();
        }
    }

    public void pauseWebView() {

        if (webView != null) {
            webView.onPause();
        }
    }



    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The WebView must be a CustomWebView; the last touch position it recorded places the
        // popup.
        HomePopWindow.getInstance().showForHitTest(this, this.webView, (int)((CustomWebView)webView).touchX, (int)((CustomWebView)webView).touchY);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Log.d("Tab", "onDownloadStart url=" + url + " userAgent=" + userAgent + " contentDisposition=" + contentDisposition + " mimetype=" + mimetype + " contentLength=" + contentLength);
        if (browserController != null) {
            browserController.startDownload(url, userAgent, contentDisposition, mimetype, contentLength);
        }
    }

    /**
     * The flag makes repeated calls do nothing, so the WebView is not resumed twice; a WebView
     * must be bound when the state changes.
     */
    public void enableContextMenu() {
        if (!contextMenuEnabled) {
            contextMenuEnabled = true;
            resumeWebView();
            webView.setOnCreateContextMenuListener(this); //长按文本框等弹出菜单
        }
    }

    /**
     * Mirrors enableContextMenu: the tab is paused only once, and the long-press hook is removed.
     */
    public void disableContextMenu() {

        if (contextMenuEnabled) {
            contextMenuEnabled = false;
            pauseWebView();
            webView.setOnCreateContextMenuListener(null);
        }
    }

    public void resumeWebView() {

        if (webView != null) {
            webView.onResume();
        }
    }

    public String getTitle() {
        // Shows the loading label only while the title is still null and the tab is loading. Right
        // after loadUrl, a null title with loading true gives the label; once loading is cleared,
        // a null title is returned as null.
        return tabState.title == null && loading ? "加载中…" : tabState.title;
    }

    public String getUrl() {
        // Returns the empty string only when tabState is null; otherwise it returns the stored
        // url.
        return tabState != null ? tabState.url : "";
    }

    public Bitmap getFavicon() {
        // Falls back to the shared default icon when the page has no favicon.
        return tabState.favicon != null ? tabState.favicon
                : getDefaultFavicon(context);
    }

    public ValueCallback<Uri> getUploadMessage() {
        return uploadMessage;
    }
    public ValueCallback<Uri[]> getFilePathCallback() {
        return filePathCallback;
    }
    public boolean isContextMenuEnabled() {
        return contextMenuEnabled;
    }
}
