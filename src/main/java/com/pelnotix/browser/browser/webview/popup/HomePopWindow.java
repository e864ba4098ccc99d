/*
 * Shows one shared long-press menu over a WebView, picks its entries from the WebView's hit-test
 * result, and reports the chosen action to a listener. showForHitTest stores the WebView, the
 * listener, the hit type and the extra. It then loads the matching MenuConfig list into the
 * adapter and shows the popup near the touch point, and onItemClick later passes those stored
 * values back. For a plain image, a background thread tries to decode a QR code from the image URL
 * and posts the text to the handler, which swaps in the QR menu. For an image inside a link, the
 * handler replaces extra with the link's href instead. Because one instance serves every press,
 * each showForHitTest overwrites the state left by the previous one.
 */
package com.pelnotix.browser.browser.webview.popup;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.pelnotix.browser.R;
import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.action.zxing.decoding.QrCodeDecoder;
import com.pelnotix.browser.browser.webview.nightmode.NightModeHelper;
import com.pelnotix.browser.util.LogUtils;

import java.util.HashMap;

public class HomePopWindow implements AdapterView.OnItemClickListener {
    private static HomePopWindow instance;
    private PopupWindow popupWindow;
    private View contentView;
    private WebView webView;
    String TAG = "HomePopWindow";
    private Handler handler;
    private int hitType;
    private String extra;
    private OnMenuItemClickListener menuListener;
    private PopupItemAdapter adapter;
    /**
     * Creates the instance on the first call; there is no locking around the check.
     */
    public static HomePopWindow getInstance() {
        if (instance == null) {
            instance = new HomePopWindow();
        }
        return instance;
    }

    /**
     * Builds the popup once; the list, adapter and window are reused for every press, and only the
     * adapter's items change.
     */
    private HomePopWindow() {
        contentView = LayoutInflater.from(StarApplication.getInstance()).inflate(R.layout.pop_layout, null, false);
        ListView listView = contentView.findViewById(R.id.listView);
        adapter = new PopupItemAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // The last argument makes the window focusable, so it takes key events such as back while
        // it is shown.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.pop_style2);
        popupWindow.setTouchable(true);
        // Returning false lets every touch reach the popup's own views, so list clicks still
        // arrive.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        popupWindow.setBackgroundDrawable(StarApplication.getInstance().getResources().getDrawable(R.drawable.popup_bg));
        // Created without a Looper argument, the handler runs on the looper of the thread that
        // first calls getInstance, and the decoder thread uses it to get its result back onto that
        // thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    // decoded QR code result
                    case 3:
                        // The decoder thread posts here; swapping the items replaces the image
                        // menu with the QR menu while the popup may already be visible. A result
                        // for an image other than the one last pressed is dropped.
                        if (msg.obj != null && hitType == WebView.HitTestResult.IMAGE_TYPE
                                && TextUtils.equals(msg.getData().getString("src"), extra)) {
                            if (msg.obj instanceof String) {
                                String qrCodeText = (String) msg.obj;
                                if (!TextUtils.isEmpty(qrCodeText) && adapter != null) {
                                    // The decoded text is kept in the adapter and later
                                    // handed to the listener for ACTION_SCAN_QR instead of the
                                    // image URL.
                                    adapter.setQrCodeText(qrCodeText);
                                    adapter.setItems(MenuConfig.getInstance().getImageQrMenuItems());
                                }
                            }
                        }
                        break;
                    // result of requestFocusNodeHref
                    case 2:
                        // requestFocusNodeHref puts the focused node's href under "url". For an
                        // image wrapped in a link, the hit-test extra holds the image source, so
                        // this makes later actions use the link target.
                        String url = (String)msg.getData().get("url");
                        extra = url;
                        break;
                }
            }
        };
    }


    /**
     * Places the popup at the touch point, flipped so it stays on screen, with an animation chosen
     * from the flip flags in location[2].
     */
    private void showPopWindow(int hitType, WebView webView, int x, int y) {
        // 获取自身的长宽高

        int[] location = PopupPositioner.computePosition(webView, contentView, x, y);
        // Moves the popup 20 pixels left of the computed point.
        location[0] -= 20;
        // FLIP_X is 1, FLIP_Y is 2 and both anchors are 0, so the flags map as 1 to style1, 3 to
        // style2, 2 to style3 and 0 to style4. For example, a touch in the right half near the
        // bottom gives 3.
        if (location[2] == (PopupPositioner.FLIP_X | PopupPositioner.ANCHOR_TOP)) {
            popupWindow.setAnimationStyle(R.style.pop_style1);
        } else if (location[2] == (PopupPositioner.FLIP_X | PopupPositioner.FLIP_Y)) {
            popupWindow.setAnimationStyle(R.style.pop_style2);
        } else if (location[2] == (PopupPositioner.ANCHOR_LEFT | PopupPositioner.FLIP_Y)) {
            popupWindow.setAnimationStyle(R.style.pop_style3);
        } else if (location[2] == (PopupPositioner.ANCHOR_LEFT | PopupPositioner.ANCHOR_TOP)) {
            popupWindow.setAnimationStyle(R.style.pop_style4);
        }

        // The background is set on every show, so a night-mode change between presses takes
        // effect.
        boolean isNight = NightModeHelper.isNightMode();
        contentView.setBackgroundResource(isNight ? R.color.pop_bg_for_night : R.color.pop_bg);



        popupWindow.showAtLocation(webView, Gravity.LEFT | Gravity.TOP, location[0], location[1]);
    }

    /**
     * Decodes off the calling thread. An empty URL starts nothing, and an empty decode result
     * posts nothing, so the plain image menu stays.
     */
    private void requestQrCode(String url) {
        if (!TextUtils.isEmpty(url)) {
            new Thread( new Runnable() {
                @Override
                public void run() {
                    String qrCodeText = QrCodeDecoder.decode(url);
                    LogUtils.logDebug(TAG, "qrCodeText=" + qrCodeText);
                    if (!TextUtils.isEmpty(qrCodeText)) {
                        Message msg = handler.obtainMessage(3);
                        msg.obj = qrCodeText;
                        // The source URL travels with the result so the handler can match it
                        // against the image of the latest press.
                        msg.getData().putString("src", url);
                        handler.sendMessage(msg);
                    }
                }
            }).start();
        }
    }
    /**
     * The hit type, extra, WebView and listener are overwritten even when the hit type matches
     * none of the branches below. In that case no popup is shown and the adapter keeps its
     * previous items.
     */
    public void showForHitTest(OnMenuItemClickListener listener, WebView webview, int x, int y) {
        this.webView = webview;
        this.menuListener = listener;
        WebView.HitTestResult result = webview.getHitTestResult();
        this.hitType = result.getType();
        this.extra = result.getExtra();


        if ((hitType == WebView.HitTestResult.ANCHOR_TYPE) || (hitType == WebView.HitTestResult.IMAGE_ANCHOR_TYPE)
                || (hitType == WebView.HitTestResult.SRC_ANCHOR_TYPE)
                || (hitType == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
                ) {
            // The popup is shown before the href request is made; the answer arrives later and
            // changes only extra, not the visible items.
            adapter.setItems(MenuConfig.getInstance().getLinkMenuItems());
            showPopWindow(hitType, webview, x, y);
            if (hitType == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                HashMap<String, Object> hrefMap = new HashMap<>();
                hrefMap.put("webview", webview);
                Message hrefMsg = handler.obtainMessage(2, 2, 0, hrefMap);
                webview.requestFocusNodeHref(hrefMsg);
            }
        } else if (hitType == WebView.HitTestResult.IMAGE_TYPE) {
            adapter.setItems(MenuConfig.getInstance().getImageMenuItems());
            showPopWindow(hitType, webview, x, y);
            // Here extra is the image URL; the items may be replaced with the QR menu once
            // decoding succeeds.
            requestQrCode(this.extra);
        } else if (hitType == WebView.HitTestResult.EMAIL_TYPE) {
            adapter.setItems(MenuConfig.getInstance().getMailMenuItems());
            showPopWindow(hitType, webview, x, y);
        } else if (hitType == WebView.HitTestResult.PHONE_TYPE) {
            adapter.setItems(MenuConfig.getInstance().getPhoneMenuItems());
            showPopWindow(hitType, webview, x, y);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The popup is closed before the listener runs.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        MenuConfig.MenuItem item = adapter.getMenuItem(position);
        if (item != null) {
            // Only the scan entry receives the decoded text. Every other entry receives the
            // hit-test extra, which may have been replaced by the href.
            if (item.action == MenuConfig.ACTION_SCAN_QR) {
                menuListener.onMenuItemSelected(webView, hitType, item.action, adapter.getQrCodeText());
            } else {
                menuListener.onMenuItemSelected(webView, hitType, item.action, extra);
            }

        }
    }

    /**
     * type is the WebView hit type, action is one of MenuConfig's ACTION codes, and extra is the
     * text the action works on: a URL, an address, a number or decoded QR text.
     */
    public interface OnMenuItemClickListener {
        void onMenuItemSelected(WebView webview, int type, int action, String extra);
    }
}
