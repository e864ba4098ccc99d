/*
 * Holds its own copy of the channel list and binds each grid cell's icon, letter badge and title.
 * setChannels copies the given list into it, and removeChannel and moveItem (the drag grid's
 * reorder hook) change that copy and refresh the grid. Out-of-range positions are ignored.
 */
package com.pelnotix.browser.activity.main.fragment.page.home;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.data.channel.Channel;
import com.pelnotix.browser.view.drag.DragGrid;

import java.util.ArrayList;
import java.util.List;

/**
 * Cells of the home page's channel grid. The list comes from ChannelDao.getAll(), whose last item
 * is the "添加" tile. A channel's thumb holds digits: a positive value is a drawable resource id,
 * a negative one a colour, drawn as a tile with the title's first character.
 */
public class ChannelGridAdapter extends BaseAdapter implements DragGrid.DragAdapter {
    /**
     * Tile colour for a thumb that is neither a resource id nor a colour.
     */
    private static final int DEFAULT_TILE_COLOR = 0xFF9E9E9E;

    /**
     * May be null; getView then inflates from the parent's context.
     */
    private final Context context;
    private final List<Channel> channels = new ArrayList<>();

    public ChannelGridAdapter(Context context) {
        this.context = context;
    }

    public void setChannels(List<Channel> channels) {
        // Cleared first so a null argument empties the grid.
        this.channels.clear();
        if (channels != null) {
            this.channels.addAll(channels);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns null for a position out of range.
     */
    public Channel getChannel(int position) {
        if (position > -1 && position < channels.size()) {
            return channels.get(position);
        }
        return null;
    }

    public void removeChannel(int position) {
        // An out-of-range position changes nothing and sends no refresh.
        if (position > -1 && position < channels.size()) {
            channels.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * Moves the channel at from to the position to, shifting the ones between.
     */
    @Override
    public void moveItem(int from, int to) {
        // Both ends must be existing positions; from == to is skipped to spare a refresh.
        if (from == to || getChannel(from) == null || getChannel(to) == null) {
            return;
        }
        // The remove comes first, so to counts in the shortened list: with [A,B,C,D,E],
        // moveItem(0, 2) gives [B,C,D,E], then [B,C,A,D,E].
        Channel moved = channels.remove(from);
        channels.add(to, moved);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return getChannel(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are looked up once per inflated cell and reused through the tag.
        if (convertView == null) {
            Context inflateContext = context != null ? context : parent.getContext();
            convertView = LayoutInflater.from(inflateContext).inflate(R.layout.channel_grid_item, parent, false);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.image_grid_channel_icon);
            holder.letter = convertView.findViewById(R.id.text_grid_channel_letter);
            holder.title = convertView.findViewById(R.id.text_grid_channel_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Channel channel = getChannel(position);
        if (channel != null) {
            holder.title.setText(channel.getTitle());
            bindThumb(holder, channel);
        }
        return convertView;
    }

    private void bindThumb(ViewHolder holder, Channel channel) {
        long value = 0;
        String thumb = channel.getThumb();
        if (!TextUtils.isEmpty(thumb)) {
            try {
                // Surrounding spaces are trimmed; text that is not a number falls back to 0, the
                // default colour.
                value = Long.parseLong(thumb.trim());
            } catch (NumberFormatException e) {
                value = 0;
            }
        }
        // Only a positive value is taken as a resource id, and the badge is hidden.
        if (value > 0) {
            holder.letter.setVisibility(View.GONE);
            holder.icon.setImageResource((int) value);
        } else {
            GradientDrawable tile = new GradientDrawable();
            tile.setShape(GradientDrawable.OVAL);
            // A negative value is used directly as an ARGB int: opaque colours have the top bit
            // set, so they are negative as ints. 0 takes the default colour.
            tile.setColor(value < 0 ? (int) value : DEFAULT_TILE_COLOR);
            holder.icon.setImageDrawable(tile);
            String title = channel.getTitle();
            // Takes the first UTF-16 char; an empty title gives an empty badge.
            holder.letter.setText(TextUtils.isEmpty(title) ? "" : title.substring(0, 1));
            // Visibility is set in both branches because a reused cell may have hidden it.
            holder.letter.setVisibility(View.VISIBLE);
        }
    }

    class ViewHolder {
        ImageView icon;
        TextView letter;
        TextView title;
    }
}
