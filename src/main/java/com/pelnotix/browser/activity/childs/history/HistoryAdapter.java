/*
 * Supplies the history list with one group per day of visited pages, and fills group rows and the
 * list's pinned header through the same method. setGroups swaps in a whole new list, notifies the
 * adapter and asks the list to redraw so the header is refilled too. The group and child lookups
 * check their indices and answer null or 0 outside the data, so stale positions or a group row's
 * child -1 give nothing instead of an exception.
 */
package com.pelnotix.browser.activity.childs.history;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.history.db.Bookmark;
import com.pelnotix.browser.history.db.HistoryGroup;
import com.pelnotix.browser.util.DateUtil;

import java.util.ArrayList;

/**
 * History by day: one group per day titled 今天, 昨天 or the date, each child a visited page with
 * its favicon, title and address. It also fills the list's pinned group header.
 */
public class HistoryAdapter extends BaseExpandableListAdapter implements EaseExpandableListView.HeaderAdapter {
    private final Activity activity;
    /**
     * Kept only so setGroups can ask for a redraw, which reaches the pinned header that the
     * adapter's rows do not cover.
     */
    private final EaseExpandableListView listView;
    private final LayoutInflater inflater;
    /**
     * Never null, because setGroups swaps a null argument for an empty list, so the bound checks
     * can call size() directly.
     */
    private ArrayList<HistoryGroup> groups = new ArrayList<>();

    public HistoryAdapter(Activity activity, EaseExpandableListView listView) {
        this.activity = activity;
        this.listView = listView;
        this.inflater = LayoutInflater.from(activity);
    }

    public void setGroups(ArrayList<HistoryGroup> groups) {
        // The caller's list is kept by reference, not copied, so later edits to it are seen only
        // after another notify.
        this.groups = groups != null ? groups : new ArrayList<HistoryGroup>();
        notifyDataSetChanged();
        // A redraw runs the list's updateHeader, which calls configureHeader again with the new
        // groups.
        listView.invalidate();
    }

    /**
     * The page at this place, or null when either index is outside the data (a group row gives
     * child -1).
     */
    public Bookmark getBookmark(int groupPosition, int childPosition) {
        if (groupPosition < 0 || groupPosition >= groups.size()) {
            return null;
        }
        HistoryGroup group = groups.get(groupPosition);
        // Bounded by getItemCount before items is read; a group with 3 items returns null for
        // child 3.
        if (childPosition < 0 || childPosition >= group.getItemCount()) {
            return null;
        }
        return group.items.get(childPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * 0 for a group past the end: the list may ask about more groups than there are.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        if (groupPosition < 0 || groupPosition >= groups.size()) {
            return 0;
        }
        return groups.get(groupPosition).getItemCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupPosition >= 0 && groupPosition < groups.size() ? groups.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getBookmark(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions inside their group, so the same id repeats across groups.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_history_item_group, parent, false);
        }
        // Rows and the pinned header share one fill method, so the header's title matches the
        // group row it stands for.
        configureHeader(convertView, groupPosition);
        return convertView;
    }

    @Override
    public void configureHeader(View header, int groupPosition) {
        TextView name = header.findViewById(R.id.tv_group_name);
        // getGroup gives null past the end, so a stale position or a view without tv_group_name is
        // left unchanged.
        HistoryGroup group = (HistoryGroup) getGroup(groupPosition);
        if (name != null && group != null) {
            name.setText(DateUtil.formatDisplayDate(activity, group.getTimestamp()));
        }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_history_item_child, parent, false);
        }
        ImageView icon = convertView.findViewById(R.id.iv_favite);
        TextView title = convertView.findViewById(R.id.tv_title);
        TextView url = convertView.findViewById(R.id.tv_url);
        Bookmark bookmark = getBookmark(groupPosition, childPosition);
        if (bookmark != null) {
            // Both branches set the icon, so a reused row never keeps the previous page's favicon.
            if (bookmark.getFavicon() != null) {
                icon.setImageBitmap(bookmark.getFavicon());
            } else {
                icon.setImageResource(R.mipmap.app_web_browser_default_favicon);
            }
            // A page with an empty title shows its address on both lines.
            title.setText(TextUtils.isEmpty(bookmark.getTitle()) ? bookmark.getUrl() : bookmark.getTitle());
            url.setText(bookmark.getUrl());
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
