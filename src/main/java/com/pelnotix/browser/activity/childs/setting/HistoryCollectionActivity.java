/*
 * Hosts the history and bookmark lists as two fragments that a radio group swaps into one
 * container, with a shared clear-all action. Both fragments are created once in onCreate and
 * reused on every switch, and the history fragment is shown first. Switching also relabels the
 * clear-all view. Pressing that view opens a confirmation dialog. On OK, the store matching the
 * checked radio button is cleared, and that fragment's loadData refreshes its list.
 */
package com.pelnotix.browser.activity.childs.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.activity.base.StarBasBaseActivity;
import com.pelnotix.browser.activity.base.StarBasProxyActivity;
import com.pelnotix.browser.activity.childs.history.fragment.CollectionFragment;
import com.pelnotix.browser.activity.childs.history.fragment.HistoryFragment;
import com.pelnotix.browser.data.DataManager;
import com.pelnotix.browser.util.ToastUtil;
import com.pelnotix.browser.util.ui.FragmentUtil;
import com.pelnotix.browser.util.ui.StatusBarUtil;

public class HistoryCollectionActivity extends StarBasProxyActivity implements View.OnClickListener {

    /**
     * Its label follows the radio selection, so it always names the store that clear-all would
     * empty.
     */
    private TextView cleanAllView;
    private HistoryFragment historyFragment;
    private CollectionFragment collectionFragment;
    /**
     * Read when the dialog is confirmed and when it is opened, to choose between history and
     * bookmarks.
     */
    private RadioButton historyRadioButton;

    public HistoryCollectionActivity(StarBasBaseActivity activity) {
        super(activity);
    }

    private void showDeleteDialog(final boolean isHistory, String message) {
        new AlertDialog.Builder(hostActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Which store is cleared depends on the radio button's state at the moment
                        // OK is pressed.
                        if (historyRadioButton.isChecked()) {
                            DataManager.getInstance().getHistory().clearHistory();
                            // The fragments are created in onCreate, so this check matters only if
                            // the dialog runs before that.
                            if (historyFragment != null) {
                                historyFragment.loadData();
                            }
                            ToastUtil.showMessage("删除全部历史成功");
                        } else {
                            DataManager.getInstance().getBookmarks().clear();
                            if (collectionFragment != null) {
                                collectionFragment.loadData();
                            }
                            ToastUtil.showMessage("删除全部收藏成功");
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentLayout(R.layout.activity_history);
        StatusBarUtil.setStatusBarColor(hostActivity, Color.WHITE, true);
        cleanAllView = (TextView) findViewById(R.id.tv_clean_all);
        cleanAllView.setText("删除全部历史");
        findViewById(R.id.tv_back).setOnClickListener(this);
        cleanAllView.setOnClickListener(this);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup_history_collection);
        historyRadioButton = (RadioButton) findViewById(R.id.radioButton_history);
        // Created once so that every switch reuses the same instances. Each fragment keeps its
        // inflated root, so a repeat visit skips inflation, and its loadData runs only here after
        // a clear-all or on its own deletes.
        historyFragment = new HistoryFragment();
        collectionFragment = new CollectionFragment();
        // The initial label and fragment both match the history choice, so the layout is expected
        // to check the history button by default.
        FragmentUtil.showFragment(hostActivity.getFragmentManager(), historyFragment, R.id.container);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioButton_history) {
                    cleanAllView.setText("删除全部历史");
                    FragmentUtil.showFragment(hostActivity.getFragmentManager(), historyFragment, R.id.container);
                } else if (checkedId == R.id.radioButton_collection) {
                    cleanAllView.setText("删除全部收藏");
                    FragmentUtil.showFragment(hostActivity.getFragmentManager(), collectionFragment, R.id.container);
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finishActivity();
                break;
            case R.id.tv_clean_all: {
                boolean isHistory = historyRadioButton.isChecked();
                // Picks the dialog message from the same radio state that the OK handler reads
                // again later.
                showDeleteDialog(isHistory, isHistory ? "您确定要删除全部历史吗？" : "您确定要删除全部收藏吗？");
            }
            break;
        }
    }
}
