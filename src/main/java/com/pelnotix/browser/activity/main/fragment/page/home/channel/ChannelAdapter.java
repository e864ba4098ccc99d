/*
 * Lists channels for the picker and lets the user add one with a button on each row. At
 * construction it snapshots the URLs and titles of the channels already held in the data manager's
 * channel store. Rows whose URL maps to a non-empty title show the added state, and the others
 * show an add button. Pressing an add button records the channel in that snapshot, flips the
 * button, tells the change listener and stores the channel. Items come from the fragment: setItems
 * supplies the first page and appendItems supplies later pages.
 */
package com.pelnotix.browser.activity.main.fragment.page.home.channel;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.data.DataManager;
import com.pelnotix.browser.data.channel.Channel;
import com.pelnotix.browser.data.channel.ChannelDao;
import com.pelnotix.browser.util.ToastUtil;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelAdapter extends BaseAdapter implements View.OnClickListener {
    private List<Channel> items;
    /**
     * Keyed by channel URL. A channel counts as added only when its URL maps to a non-empty title,
     * so one stored with an empty title still shows the add button. After construction, only this
     * adapter's own clicks update it.
     */
    private Map<String, String> addedKeys = new HashMap<String, String>();
    private ChannelFragment.ChannelChangeListener listener;

    public ChannelAdapter(ChannelFragment.ChannelChangeListener listener) {
        this.listener = listener;
        List<Channel> existingChannels = DataManager.getInstance().getChannels().getAll();

        for(Channel channel : existingChannels)
            addedKeys.put(channel.getUrl(),channel.getTitle());
    }

    public Channel getItemAt(int pos) {
        // Returns null for a negative or out-of-range position, or when there is no list yet,
        // rather than throwing. Both getView and the fragment's item click rely on this.
        if (items != null && items.size() > pos && pos > -1) {
            return items.get(pos);
        }
        return null;
    }

    public void setItems(List<Channel> items) {
        // Keeps the caller's list itself, so later appendItems calls add to that same list.
        this.items = items;
        super.notifyDataSetChanged();
    }

    public void appendItems(List<Channel> items) {
        // Before any setItems call there is no list to extend, so the new items are dropped, but
        // the view is still refreshed.
        if (this.items != null && items != null) {
            this.items.addAll(items);
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so ids do not stay with a channel when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // Rows are recycled. A row is inflated and its child views are cached in a ViewHolder tag
        // only once, and later reuses read that tag, so every field of a recycled row must be
        // rebound below.
        if (convertView == null) {
            convertView = LayoutInflater.from(StarApplication.getInstance())
                    .inflate(R.layout.channel_fragment_item, viewGroup, false);

            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.image_channel_icon);
            holder.title = convertView.findViewById(R.id.text_view_channel_title);
            holder.desc = convertView.findViewById(R.id.text_view_channel_des);
            holder.addButton = convertView.findViewById(R.id.text_view_add);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Channel channel = getItemAt(i);
        if (channel != null) {

            // Picasso refuses an empty path, so a channel without a thumb loads nothing.
            Picasso.with(StarApplication.getInstance()).load(TextUtils.isEmpty(channel.getThumb()) ? null : channel.getThumb()).into(holder.icon);

            holder.title.setText(channel.getTitle());
            holder.desc.setText(channel.getDescription());

            // Both branches set the text and the background, because a recycled row may still show
            // the other state from its previous channel.
            if (!TextUtils.isEmpty(addedKeys.get(channel.getUrl()))) {
                holder.addButton.setText("已添加");
                holder.addButton.setBackgroundResource(R.color.transparent);
            } else {
                holder.addButton.setText("添加");
                holder.addButton.setBackgroundResource(R.drawable.btn_channel_add_bg);
            }

            // The channel rides on the button's tag, so onClick can find it without knowing the
            // row position.
            holder.addButton.setTag(channel);
            holder.addButton.setOnClickListener(this);
        }
        return convertView;
    }

    @Override
    public void onClick(View view) {
        if (view != null
                && view.getTag() != null
                && view.getTag() instanceof Channel) {
            Channel channel = (Channel) view.getTag();
            // Taps on an already-added channel are ignored, so this button never stores the same
            // URL twice.
            if (TextUtils.isEmpty(addedKeys.get(channel.getUrl()))) {
                // not added
                if (view instanceof TextView) {
                    TextView btn = (TextView) view;
                    btn.setText("已添加");
                    btn.setBackgroundResource(R.color.transparent);
                    // Recording the key here keeps the button in the added state when getView
                    // later rebinds the row.
                    addedKeys.put(channel.getUrl(),channel.getTitle());

                    if(listener != null)
                        listener.onChannelChanged();

                    ChannelDao channelDao = DataManager.getInstance().getChannels();
                    if(channelDao != null) {
                        // If the DAO is absent, storing and the toast are skipped, but the button,
                        // the added set and the listener have already been updated.
                        channel.setAddFrom(4);
                        channelDao.add(channel);
                        ToastUtil.showMessage(channel.getTitle() + " 添加成功");
                    }
                }
            }
        }
    }

    class ViewHolder {
        ImageView icon;
        TextView title;
        TextView desc;
        TextView addButton;
    }
}
