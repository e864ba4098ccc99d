/*
 * Feeds search suggestions into a list view. setSuggestions swaps in a new SuggestResult and
 * refreshes the list, and getCount and getSuggestion index into its words array. getView inflates
 * one row layout per item and colours the first occurrence of the query inside each word. Rows are
 * recycled through a ViewHolder stored as the view tag.
 */
package com.pelnotix.browser.action.suggest;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.util.LogUtils;

public class SuggestAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private final int typeItem = 0;
    private final int typeEmpty = 1;
    private SuggestResult suggestions;

    /**
     * Colours only the first match of key in str; if key does not occur, indexOf gives -1 and no
     * span is set. For example, str "weather today" with key "wea" gives indexStart 0 and indexEnd
     * 3, colouring "wea". An empty str yields an empty builder.
     */
    private SpannableStringBuilder highlight(String str, String key) {
        SpannableStringBuilder builder;
        if (TextUtils.isEmpty(str)) {
            builder = new SpannableStringBuilder("");
        } else {
            builder = new SpannableStringBuilder(str);
            ForegroundColorSpan highlightSpan = new ForegroundColorSpan(Color.parseColor("#f6570b"));
            LogUtils.logDebug("EnginesBaseAdapter", "str=" + str + " keyWord=" +key);
            int indexStart = str.indexOf(key);
            int indexEnd = indexStart + key.length();
            LogUtils.logDebug("EnginesBaseAdapter", "indexStart=" + indexStart + " indexEnd=" + indexEnd);
            if (indexStart > -1 && indexEnd > -1) {
                builder.setSpan(new ForegroundColorSpan(highlightSpan.getForegroundColor()), indexStart, indexEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    /**
     * Returns null when there are no words; otherwise pos must lie within the words array, since
     * it is not range-checked here.
     */
    public String getSuggestion(int pos) {
        if (suggestions != null && suggestions.words != null && suggestions.words.length > 0) {
            return suggestions.words[pos];
        } else return null;
    }

    public void setSuggestions(SuggestResult suggestions) {
        this.suggestions = suggestions;
        notifyDataSetChanged();
    }

    public int getCount() {
        if (suggestions != null && suggestions.words != null && suggestions.words.length > 0) {
            return suggestions.words.length;
        } else return 0;
    }

    public Object getItem(int position) {
        return getSuggestion(position);
    }

    public long getItemId(int position) {
        // Rows have no stable ids; every item reports 0.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // typeEmpty comes back only when the result carries no words, which also makes getCount 0.
        return suggestions.words != null && suggestions.words.length != 0 ? typeItem : typeEmpty;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder holder;
        // A fresh view gets a holder whose TextView is looked up once; a recycled view reuses the
        // holder from its tag, and the list only recycles views of the same type.
        if (convertView == null) {
            holder = new ViewHolder();
            if (type == typeItem) {
                convertView = LayoutInflater.from(StarApplication.getInstance())
                        .inflate(R.layout.title_engines_search_item, parent, false);
                holder.textView = convertView
                        .findViewById(R.id.tv_name);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (type == typeItem) {
            holder.textView.setText(highlight(getSuggestion(position), suggestions.query));
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, matching typeItem and typeEmpty, so the list keeps recycled rows of each type
        // apart.
        return 2;
    }

    private static class ViewHolder {
        TextView textView;
    }
}
