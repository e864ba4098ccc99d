/*
 * Feeds a replaceable list of MenuConfig entries to the popup's ListView, one title per row. It
 * also holds the text decoded from a QR image so HomePopWindow can read it back when the scan
 * entry is picked. setItems swaps the list and refreshes the rows.
 */
package com.pelnotix.browser.browser.webview.popup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.browser.webview.popup.MenuConfig.MenuItem;

import java.util.List;

public class PopupItemAdapter extends BaseAdapter {
    private List<MenuItem> items = null;
    private String qrCodeText;
    /**
     * Returns null when no list is set, the list is empty, or position is at or past the end, so
     * callers must check for null.
     */
    public MenuItem getMenuItem(int position) {
        MenuItem item = null;
        if (items != null && items.size() > 0) {
            if (position < items.size()) {
                item = items.get(position);
            }
        }
        return item;
    }

    public String getQrCodeText() {
        return qrCodeText;
    }

    public void setQrCodeText(String qrCodeText) {
        this.qrCodeText = qrCodeText;
    }

    public void setItems(List<MenuItem> items) {
        this.items = items;
        // Makes the ListView rebind its rows; this is needed because the handler can swap the
        // items while the popup is visible.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (items != null && items.size() > 0) ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; clicks are resolved by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Inflates a row only when none is recycled, and keeps the title view in the tag so reused
        // rows skip the lookup.
        if (convertView == null) {
            convertView = LayoutInflater.from(StarApplication.getInstance()).inflate(R.layout.pop_item, parent, false);
            holder = new ViewHolder();
            holder.titleView = convertView.findViewById(R.id.menu_item_id);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MenuItem item = getMenuItem(position);
        if (item != null) {
            holder.titleView.setText(item.title);

        }
        return convertView;
    }

    private static class ViewHolder {
        TextView titleView;
    }
}
