/*
 * Lists saved bookmarks, opens a tapped one in the shared browser engine, and deletes a
 * long-pressed one after the user confirms. The root view is inflated once and kept in rootView.
 * Later onCreateView calls only detach it from its old parent and reuse the same list and adapter.
 * loadData is the single refresh path: it reads every bookmark from DataManager and hands that
 * list to the adapter. Both the first view creation and each confirmed delete call it.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.activity.base.BaseFragment;
import com.pelnotix.browser.browser.controller.BrowserController;
import com.pelnotix.browser.data.DataManager;
import com.pelnotix.browser.history.db.Bookmark;
import com.pelnotix.browser.util.ToastUtil;

import java.util.List;

public class CollectionFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Null until the first onCreateView, then kept for the fragment's lifetime, so the layout,
     * list and adapter survive when the fragment is shown again.
     */
    private View rootView = null;
    private ListView listView;
    private CollectionAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_collection, container, false);
            listView = rootView.findViewById(R.id.xListView);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
            adapter = new CollectionAdapter();
            listView.setAdapter(adapter);
            // Runs after setAdapter, so the adapter exists when loadData calls setData on it.
            loadData();
        } else {
            // A view may have only one parent, and adding one that still has a parent throws
            // IllegalStateException, so the cached root is detached before it is returned again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    /**
     * Rebuilds from storage rather than editing the adapter's list, so the rows mirror whatever
     * the bookmark store now holds. The adapter field is set only in the first onCreateView, so
     * this must not run before then.
     */
    public void loadData() {
        List<Bookmark> bookmarkList = DataManager.getInstance().getBookmarks().getAll();
        adapter.setData(bookmarkList);

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final Bookmark bookmark = adapter.getItemAt(i);
        BrowserController browser = StarApplication.getInstance().getBrowserEngine();
        if (browser != null && !TextUtils.isEmpty(bookmark.getUrl())) {
            // The three booleans and null are passed to openUrl unchanged; the history screen
            // passes true as the fourth flag. The host is closed only after openUrl returns.
            browser.openUrl(bookmark.getUrl(), true, true, false, null);
            closeHostActivity();
        } else {
            // Reached when there is no browser engine or the bookmark's URL is null or empty.
            ToastUtil.showMessage("跳转出错,url不能为空");
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Held final so the dialog's OK handler removes this exact bookmark, whatever the list
        // shows by the time the user answers.
        final Bookmark bookmark = adapter.getItemAt(position);
        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setMessage("你确定要删除“" + bookmark.getTitle() + "“")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DataManager.getInstance().getBookmarks().removeBookmark(bookmark);
                        loadData();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).create().show();
        // Returning true consumes the long press, so onItemClick does not also fire for the same
        // touch.
        return true;
    }

    class CollectionAdapter extends BaseAdapter {

        /**
         * Holds the caller's list by reference; null until the first setData, and the count is
         * then 0.
         */
        private List<Bookmark> items;

        /**
         * Returns null for a null list or an index at or past the end. With 3 items, index 2 gives
         * the last bookmark and index 3 gives null.
         */
        public Bookmark getItemAt(int index) {
            if (items != null && items.size() > index) {
                return items.get(index);
            }
            return null;
        }

        public void setData(List<Bookmark> items) {
            this.items = items;
            // Makes the ListView call getCount and getView again for the new list.
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so a row's id changes when an earlier item is
            // removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflated with the application context and no parent, so the row root's layout
                // attributes are not resolved against the ListView.
                convertView = LayoutInflater.from(StarApplication.getInstance()).inflate(R.layout.collection_item, null);
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.iv_favite);
                holder.titleView = convertView.findViewById(R.id.tv_title);
                holder.urlView = convertView.findViewById(R.id.tv_url);
                // The tag lets a recycled row skip the three findViewById lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Bookmark bookmark = getItemAt(position);
            if (bookmark != null) {
                holder.icon.setImageBitmap(bookmark.getFavicon());
                holder.titleView.setText(bookmark.getTitle());
                holder.urlView.setText(bookmark.getUrl());
            }

            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView titleView;
            TextView urlView;
        }
    }
}
