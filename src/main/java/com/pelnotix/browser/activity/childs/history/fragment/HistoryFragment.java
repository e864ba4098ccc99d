/*
 * Shows recent browsing history grouped by calendar day in an expandable list, with all groups
 * expanded. loadData pulls the recent entries from DataManager, and buildGroups cuts that sequence
 * into runs of same-day entries. The groups go to HistoryAdapter, and then each one is expanded.
 * Tapping a child opens its URL in the browser engine and closes the host. Long-pressing a child
 * offers to delete that URL's history and then reloads. As in the bookmark list, the root view is
 * inflated once and reused.
 */
package com.pelnotix.browser.activity.childs.history.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.activity.base.BaseFragment;
import com.pelnotix.browser.activity.childs.history.EaseExpandableListView;
import com.pelnotix.browser.activity.childs.history.HistoryAdapter;
import com.pelnotix.browser.browser.controller.BrowserController;
import com.pelnotix.browser.data.DataManager;
import com.pelnotix.browser.history.db.Bookmark;
import com.pelnotix.browser.history.db.HistoryGroup;
import com.pelnotix.browser.util.DateUtil;
import com.pelnotix.browser.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends BaseFragment implements AdapterView.OnItemLongClickListener {

    private View rootView = null;
    private EaseExpandableListView expandableListView;
    private HistoryAdapter adapter;


    /**
     * 按时间把相邻且属于同一组的条目分为一组
     */
    private ArrayList<HistoryGroup> buildGroups(List<Bookmark> items) {
        // Only adjacent entries merge, so two same-day entries with another day's entry between
        // them form two groups. A group is emitted when the day changes, stamped with the last
        // entry of the run it closes, and the final run is emitted at the last index. For days A,
        // A, B this gives [A, A], stamped with the second A, and then [B]. An empty list gives no
        // groups.
        Bookmark preBookmark = null;
        ArrayList<HistoryGroup> groups = new ArrayList<>();
        List<Bookmark> cacheItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Bookmark currentBookmark = items.get(i);
            // The first entry never closes a group because it has no predecessor.
            if (preBookmark != null && !isSameGroup(preBookmark, currentBookmark)) {
                //换组
                HistoryGroup group = new HistoryGroup();
                if (preBookmark != null) {
                    group.setTimestamp(preBookmark.getTime());
                }
                group.setItems(cacheItems);
                groups.add(group);
                //换之前 先清空List中的数据
                cacheItems = new ArrayList<>();
                cacheItems.add(currentBookmark);
            } else {
                cacheItems.add(currentBookmark);
            }

            //最后一个元素 也要放组
            if (i == items.size() - 1) {
                HistoryGroup group = new HistoryGroup();
                if (currentBookmark != null) {
                    group.setTimestamp(currentBookmark.getTime());
                }
                group.setItems(cacheItems);
                groups.add(group);
            }

            preBookmark = currentBookmark;
        }
        return groups;
    }

    /**
     * 是否是同一组的
     */
    private boolean isSameGroup(Bookmark preBookmark, Bookmark currentBookmark) {
        // Grouping rests entirely on DateUtil.isSameDay over the two entries' time values.
        return DateUtil.isSameDay(preBookmark.getTime(), currentBookmark.getTime());
    }

    public void loadData() {
        List<Bookmark> bookmarkList = DataManager.getInstance().getHistory().getRecentHistory();
        // Replaces every group on each call, so deletions show up by rebuilding from storage.
        adapter.setGroups(buildGroups(bookmarkList));
        // The adapter's group count, not the list's visible rows, which include expanded children.
        int groupCount = adapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            expandableListView.expandGroup(i);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_history, container, false);
            expandableListView = rootView.findViewById(R.id.explistview);
            expandableListView.setOnItemLongClickListener(this);
            // Inflated against the list with attachToRoot false, so its layout params fit the list
            // but it is not added as a child here.
            expandableListView.setHeaderView(getActivity().getLayoutInflater().inflate(R.layout.item_history_item_group, expandableListView, false));
            // The adapter receives the list view as well as the activity.
            adapter = new HistoryAdapter(getActivity(), expandableListView);
            expandableListView.setAdapter(adapter);
            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                    Bookmark bookmark = adapter.getBookmark(groupPosition, childPosition);
                    if (bookmark != null) {
                        BrowserController browser = StarApplication.getInstance().getBrowserEngine();
                        if (browser != null && !TextUtils.isEmpty(bookmark.getUrl())) {
                            // The host closes before the page loads; the fourth openUrl flag here
                            // is true, unlike the bookmark path.
                            closeHostActivity();
                            browser.openUrl(bookmark.getUrl(), true, true, true, null);
                        } else {
                            ToastUtil.showMessage("跳转出错,url不能为空");
                        }
                    } else {
                        // Shown when the group and child pair maps to no entry.
                        ToastUtil.showMessage("跳转出错");
                    }
                    // Returning false reports the click as unhandled, so the list's default
                    // child-click handling still runs.
                    return false;
                }
            });
            loadData();
        } else {
            // On a repeat visit the cached root is only detached from its old parent, so loadData
            // does not run again here.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // The flat row position is turned into a group and child pair. A long press on a group row
        // gives child -1, for which getBookmark returns null and nothing is offered.
        long pos = expandableListView.getExpandableListPosition(position);
        final int groupPos = ExpandableListView.getPackedPositionGroup(pos);
        final int childPos = ExpandableListView.getPackedPositionChild(pos);
        final Bookmark bookmark = adapter.getBookmark(groupPos, childPos);
        if (bookmark == null) {
            // Returning false leaves the long press unconsumed when no entry was found, such as on
            // a group row.
            return false;
        }
        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setMessage("你确定要删除“" + bookmark.getTitle() + "“")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion is keyed by the entry's URL rather than the entry itself; the
                        // list is then regrouped from storage.
                        DataManager.getInstance().getHistory().deleteHistory(bookmark.getUrl());
                        loadData();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).create().show();
        return true;
    }
}
