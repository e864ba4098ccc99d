/*
 * Shows either a full-size error/loading panel or a caller-supplied content view, and switches
 * between them by an ErrorType state. The constructor inflates the panel and makes its retry area
 * report clicks to this view. Callers must call setOtherViewAndListener before showState, because
 * all six states change the visibility of otherView. They must also set it before the retry area
 * can be tapped, because onClick throws when no listener is set. showState picks the icon, the
 * message text and whether the loading animation runs.
 */
package com.pelnotix.browser.view.loaderror;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.util.LoadingAnimationUtils;

public class XiaomaErrorStateView extends LinearLayout implements View.OnClickListener {

    /**
     * ERROR_TYPE_NO_ERROR hides the panel and shows otherView; every other value hides otherView
     * and shows the panel.
     */
    public static enum ErrorType {
        ERROR_TYPE_NO_ERROR,
        ERROR_TYPE_NO_NET,
        ERROR_TYPE_NO_DATA,
        ERROR_TYPE_CONNECT_SERVICE_ERROR,
        ERROR_TYPE_OTHER_ERROR,
        ERROR_TYPE_LOADING;
    }

    private View.OnClickListener tryClickListener;

    /**
     * Used only by ERROR_TYPE_NO_DATA, and only when the caller passes a null message.
     */
    private String defaultText = "无数据";

    /**
     * errorLayout is the inflated panel root; retryLayout is its child with id
     * layout_xiaoma_error_id, the only view this class registers for clicks.
     */
    private View errorLayout,retryLayout;

    private View otherView; //需要被控制展示隐藏的外界的view

    private TextView iconView, messageView;

    public XiaomaErrorStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated with a null parent, so the XML root's layout params are dropped; the addView
        // below supplies MATCH_PARENT for both width and height instead.
        errorLayout = View.inflate(context, R.layout.xiaoma_error_state_view, null);
        retryLayout = errorLayout.findViewById(R.id.layout_xiaoma_error_id);
        iconView = errorLayout.findViewById(R.id.xiaoma_error_icon);
        messageView = errorLayout.findViewById(R.id.textView_xiaoma_error_about);
        addView(errorLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        retryLayout.setOnClickListener(this);
    }

    public void setOtherViewAndListener(View otherView, View.OnClickListener tryClickListener) {
        // Rejects only the case where both are null, so either one alone may be null; for example
        // (view, null) passes here, and a later retry tap then throws in onClick.
        if (otherView == null && tryClickListener == null) {
            throw new RuntimeException("params otherView and tryClickListener can not be null");
        }
        this.tryClickListener = tryClickListener;
        this.otherView = otherView;
    }

    /**
     * message is read only by ERROR_TYPE_NO_DATA; the other states take their text from string
     * resources or a fixed loading string.
     */
    public void showState(ErrorType errorType, String message) {
        switch (errorType) {
            // The panel is hidden here but is still reset to the loading icon and text, with its
            // animation started.
            case ERROR_TYPE_NO_ERROR:
                errorLayout.setVisibility(GONE);
                otherView.setVisibility(VISIBLE);
                iconView.setBackgroundResource(R.mipmap.xiaoma_error_loading);
                messageView.setText("正在加载…");
                LoadingAnimationUtils.startLoading(iconView);
                break;
            case ERROR_TYPE_NO_NET:
                otherView.setVisibility(GONE);
                errorLayout.setVisibility(VISIBLE);
                iconView.setBackgroundResource(R.mipmap.xiaoma_error_no_net);
                // Strings come from the application singleton's resources, not from this view's
                // own Context.
                String net_error = StarApplication.getInstance().getResources().getString(R.string.error_no_net_connected);
                messageView.setText(net_error);
                LoadingAnimationUtils.stopLoading(iconView);
                errorLayout.invalidate();
                break;
            case ERROR_TYPE_NO_DATA:
                otherView.setVisibility(GONE);
                errorLayout.setVisibility(VISIBLE);
                iconView.setBackgroundResource(R.mipmap.xiaoma_error_no_data);
                messageView.setText(message == null ? defaultText : message);
                LoadingAnimationUtils.stopLoading(iconView);
                errorLayout.invalidate();
                break;
            case ERROR_TYPE_CONNECT_SERVICE_ERROR:
                otherView.setVisibility(GONE);
                errorLayout.setVisibility(VISIBLE);
                // This state and ERROR_TYPE_OTHER_ERROR reuse the no-data icon and differ only in
                // their message resource.
                iconView.setBackgroundResource(R.mipmap.xiaoma_error_no_data);
                String connect_error = StarApplication.getInstance().getResources().getString(R.string.error_connect_service_failure);
                messageView.setText(connect_error);
                LoadingAnimationUtils.stopLoading(iconView);
                errorLayout.invalidate();
                break;
            case ERROR_TYPE_OTHER_ERROR:
                otherView.setVisibility(GONE);
                errorLayout.setVisibility(VISIBLE);
                iconView.setBackgroundResource(R.mipmap.xiaoma_error_no_data);
                String other_errors = StarApplication.getInstance().getResources().getString(R.string.error_other_errors);
                messageView.setText(other_errors);
                LoadingAnimationUtils.stopLoading(iconView);
                errorLayout.invalidate();
                break;
            case ERROR_TYPE_LOADING:
                otherView.setVisibility(GONE);
                errorLayout.setVisibility(VISIBLE);
                iconView.setBackgroundResource(R.mipmap.xiaoma_error_loading);
                messageView.setText("正在加载…");
                LoadingAnimationUtils.startLoading(iconView);
                errorLayout.invalidate();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_xiaoma_error_id:
                // 没有监听事件时抛出异常
                if (tryClickListener == null) {
                    throw new RuntimeException("XiaomaErrorStateView no init");
                } else {
                    // 有监听事件时执行事件
                    tryClickListener.onClick(this);
                }
                break;
            default:
                break;
        }
    }
}
