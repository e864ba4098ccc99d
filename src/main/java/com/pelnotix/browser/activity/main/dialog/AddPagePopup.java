/*
 * A popup that lists the browser's open tabs above an anchor view and lets the user switch to a
 * tab, close a tab, or open a new tab on the bundled home page. The constructor inflates the
 * layout, builds the PopupWindow and wires its listeners. show() loads the tab list and current
 * index from the controller's tab manager into PageAdapter. It then sizes the window from
 * measureHeight() plus the add button's height and places it so its bottom edge meets the anchor's
 * top. Closing a tab from a row repeats that reload and resize while the popup stays open.
 */
package com.pelnotix.browser.activity.main.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.browser.controller.BrowserController;
import com.pelnotix.browser.browser.webview.tab.BrowserTab;
import com.pelnotix.browser.browser.webview.nightmode.NightModeHelper;
import com.pelnotix.browser.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 展示弹出框视图
 */

public class AddPagePopup {


    //上下文
    private Context context;

    /**
     * Supplies the tab list and current index, and carries out every open, switch and close
     * requested from the popup.
     */
    private BrowserController controller;

    private View contentView;
    /**
     * Built once in the constructor and reused by every show() and dismiss(); its height is reset
     * on each refresh.
     */
    private PopupWindow popupWindow;

    /**
     * Starts with no pages, so getCount() is 0 until show() or a row's remove button calls
     * setPages().
     */
    private PageAdapter adapter;
    private ListView listView;
    private LinearLayout addButton;

    private LayoutInflater inflater;

    /**
     * 展示弹出框
     *
     * @param context    上下文
     * @param controller 浏览器控制器
     */
    @SuppressLint("ParserError")
    public AddPagePopup(Context context, BrowserController controller) {
        this.context = context;
        this.controller = controller;
        // The cast requires the context to be an Activity; any other context throws
        // ClassCastException here.
        this.inflater = ((Activity) context).getLayoutInflater();
        this.contentView = inflater.inflate(R.layout.pop_add_new_page, null);

        this.addButton = this.contentView.findViewById(R.id.linAddButton);
        this.listView = this.contentView.findViewById(R.id.mListView);

        //创建弹出框
        popupWindow = new PopupWindow(this.contentView, WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        //首先测试一下高度
        popupWindow.getContentView().measure(0, 0);
        // Giving the window a background, together with setOutsideTouchable below, lets the popup
        // react to touches outside it and dismiss.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        //设置弹出窗体动画效果
        popupWindow.setAnimationStyle(R.style.PopAnimation);

        // At this point the adapter is empty, so measureHeight() returns 0 and the first height is
        // only the add button's height, which the earlier measure(0, 0) of the content view filled
        // in; show() recomputes it once tabs are loaded.
        this.adapter = new PageAdapter();
        this.listView.setAdapter(this.adapter);

        //弹出前先计算高度
        popupWindow.setHeight(measureHeight() + this.addButton.getMeasuredHeight());

        // New tabs are refused only when the list already holds more than 10 entries. For example,
        // with 10 tabs listed a new home-page tab opens, and with 11 the "标签已满" toast appears
        // instead.
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //添加标签
                //判断是否超过10个标签
                if (adapter.getCount() > 10) {
                    ToastUtil.showMessage("标签已满");
                } else {
                    controller.openUrl("file:///android_asset/index.html", true, true, false, null);
                    AddPagePopup.this.dismiss();
                }

            }
        });
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getPage() returns null for a position past the end, so a tap on a stale row only
                // dismisses the popup.
                BrowserTab page = adapter.getPage(position);
                // Switching only when the tapped tab differs from the current one keeps a tap on
                // the active tab from reloading it; the switch puts the page in the current mode.
                if (page != null && controller.getTabManager().getCurrentTab() != page) {
                    controller.switchToTab(page);
                }
                AddPagePopup.this.dismiss();
            }
        });

        // Outside-touch, touchable and focusable are set again here, and update() applies them to
        // the window if it is already showing.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.update();

        // The content view must take focus in touch mode to get key events, so the menu key can
        // close the popup; every other key returns false and passes on.
        this.contentView.setFocusableInTouchMode(true);
        this.contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_MENU && popupWindow.isShowing()) {
                    //按下菜单键
                    popupWindow.dismiss();
                    handled = true;
                }
                return handled;
            }
        });

        applyNightMode();
    }

    /**
     * Null is ignored because getPage() returns null for out-of-range positions.
     */
    private void closePage(BrowserTab page) {
        if (page != null) {
            controller.closeTab(page);
        }
    }

    /**
     * Only the constructor calls this, so an existing popup keeps the background it got when it
     * was built.
     */
    private void applyNightMode() {
        boolean isNightMode = NightModeHelper.isNightMode();
        this.contentView.setBackgroundResource(isNightMode ? R.color.night_mode_on_bg : R.color.night_mode_off_bg);
    }


    /**
     * Rows are built from the list and highlighted index that the last setPages() call stored.
     */
    class PageAdapter extends BaseAdapter {
        /**
         * Stored as passed to setPages(); null until the first call, which getCount() and
         * getPage() treat as empty.
         */
        private List<BrowserTab> pages;
        /**
         * Position of the row drawn with the selected background, taken from the tab manager's
         * current index.
         */
        private int selectedIndex;

        public BrowserTab getPage(int pos) {
            // Returns null before setPages() has run and for any position at or past the end.
            return pages != null && pages.size() > pos ? pages.get(pos) : null;
        }

        public void setPages(ArrayList<BrowserTab> pages, int selectedIndex) {
            this.pages = pages;
            this.selectedIndex = selectedIndex;
            // The ListView then asks again for the count and rows, so it redraws with the new
            // list.
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return pages == null ? 0 : pages.size();
        }

        @Override
        public Object getItem(int position) {
            return getPage(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so the same tab gets a different id after an earlier tab is
            // closed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            // A recycled row already carries its ItemHolder in its tag, so the child lookups
            // happen only when a row is first inflated.
            if (convertView == null) {
                //获取item的布局
                convertView = AddPagePopup.this.inflater.inflate(R.layout.pop_add_new_page_item, null);
                holder = new ItemHolder();

                //获取布局的子控件
                //图标
                holder.image = convertView.findViewById(R.id.pageimage);
                //删除标签
                holder.removeButton = convertView.findViewById(R.id.Remove_label_page);
                //标签名称
                holder.nameView = convertView.findViewById(R.id.pagename);
                //标签的网址连接
                holder.urlView = convertView.findViewById(R.id.pageurl);
                //底色的颜色
                holder.background = convertView.findViewById(R.id.addviewpage_bg);

                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            BrowserTab page = getPage(position);
            if (page != null) {
                //判断是否为选择标签
                if (position == this.selectedIndex) {
                    holder.background.setBackgroundResource(R.color.pop_item_select_bg);
                } else {
                    holder.background.setBackgroundResource(R.color.pop_item_nomal_bg2);
                }

                //标签名称
                String pageName = page.getTitle();
                // Titles are numbered from 1, so the third row reads "3. <title>"; an empty title
                // shows "浏览器" without a number.
                if (!TextUtils.isEmpty(pageName)) {
                    holder.nameView.setText((position + 1) + ". " + pageName);
                } else {
                    holder.nameView.setText("浏览器");
                }

                //判断是否为主页
                if ("file:///android_asset/index.html".equals(page.getUrl())) {
                    //主页
                    holder.urlView.setVisibility(View.GONE);
                } else {
                    // The home page hides its URL line, so every other page must make the line
                    // visible again on a row that may have been recycled from the home page.
                    holder.urlView.setVisibility(View.VISIBLE);
                    holder.urlView.setText(page.getUrl());
                }


                Bitmap icon = page.getFavicon();
                // With no favicon, the default icon is set so a recycled row does not keep another
                // tab's icon.
                if (icon != null) {
                    holder.image.setImageBitmap(icon);
                } else {
                    holder.image.setImageResource(R.mipmap.app_web_browser_default_favicon);
                }
                // The listener is bound again on every getView() and keeps this call's position. A
                // click closes the tab at that position, reloads the list and current index, then
                // recomputes and applies the popup height while it stays open.
                holder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the outer adapter field, which is this same PageAdapter instance.
                        BrowserTab page = adapter.getPage(position);
                        closePage(page);
                        //刷新数据
                        ArrayList<BrowserTab> pages = controller.getTabManager().getTabs();
                        int selectedIndex = controller.getTabManager().getCurrentIndex();
                        adapter.setPages(pages, selectedIndex);
                        //刷新页面高度
                        int height = measureHeight();
                        int addButtonHeight = addButton.getMeasuredHeight();
                        popupWindow.setHeight(height + addButtonHeight);
                        popupWindow.update();
                    }
                });
            }
            return convertView;
        }
    }


    /**
     * Builds a fresh view for each of the first six rows at most, measures each with unspecified
     * size and adds up their heights. With more than six tabs, half of the sixth row's height is
     * added so part of a further row shows. For example, 8 rows of 100px give 650. The ListView's
     * own height adds one divider per gap across all items, so with a 2px divider it becomes 664.
     * The return value leaves the dividers out.
     */
    private int measureHeight() {
        //这段代码是为了测量listview中的item宽高
        int totalHeight = 0;
        int listAdapterCount = adapter.getCount();
        int shouldMeasureCount = 0;
        if (listAdapterCount > 6) {
            shouldMeasureCount = 6;
        } else {
            shouldMeasureCount = listAdapterCount;
        }

        for (int i = 0; i < shouldMeasureCount; i++) {
            // Passing null as convertView makes getView() inflate a new row, so these views are
            // only used for measuring and never reach the list.
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);  //计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight();  //统计所有子项的总高度
            if (listAdapterCount > 6 && i == 5) {
                totalHeight = totalHeight + listItem.getMeasuredHeight() / 2;
            }
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        //listView.getDividerHeight()获取子项间分隔符占用的高度
        listView.setLayoutParams(params);

        // The caller adds the add button's measured height to this to get the window height.
        return totalHeight;
    }


    public void dismiss() {
        popupWindow.dismiss();
    }


    /**
     * Reloads the tabs before measuring, so the size always fits the current count. The window is
     * drawn at the anchor's x and at its top minus the popup height. For example, an anchor at
     * y=1800 and a popup 700px tall put the popup at y=1100.
     */
    public void show(View anchor) {
        //刷新数据
        ArrayList<BrowserTab> pages = controller.getTabManager().getTabs();
        int selectedIndex = controller.getTabManager().getCurrentIndex();
        adapter.setPages(pages, selectedIndex);
        int height = measureHeight();
        int addButtonHeight = addButton.getMeasuredHeight();
        popupWindow.setHeight(height + addButtonHeight);
        //获取控件所在位置的坐标
        int[] anchorLocation = new int[2];
        anchor.getLocationOnScreen(anchorLocation);
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, anchorLocation[0], anchorLocation[1] - popupWindow.getHeight());
    }


    /**
     * One holder per row view, kept in the view's tag so recycled rows skip findViewById.
     */
    private class ItemHolder {
        //背景
        View background;
        //图标
        ImageView image;
        //移除
        ImageView removeButton;
        //标签名称
        TextView nameView;
        //网址连接
        TextView urlView;
    }
}
