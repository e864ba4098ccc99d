/*
 * Home page of the browser, showing a weather header and a draggable grid of saved channels.
 * onViewCreated wires the views, fills the grid from DataManager and the header from WeatherCache,
 * and may start an update check. Dragging a channel shows the edit bar owned by pagesFragment; a
 * drop on its add-desk or delete target makes a home-screen shortcut or removes the channel, while
 * a reorder rewrites order ids in storage. Clicks start the scanner (request 1), the search UI or
 * the weather page, and tapping the last grid cell opens ChannelActivity (request 2); OK results
 * load the scan or reload the channels. The root view is inflated once and reused across view
 * recreations.
 */
package com.pelnotix.browser.activity.main.fragment.page.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.action.weather.WeatherCache;
import com.pelnotix.browser.action.weather.WeatherCallback;
import com.pelnotix.browser.action.weather.WeatherManager;
import com.pelnotix.browser.action.weather.WeatherUtils;
import com.pelnotix.browser.action.zxing.CaptureActivity;
import com.pelnotix.browser.activity.base.BaseFragment;
import com.pelnotix.browser.activity.main.fragment.PageListener;
import com.pelnotix.browser.activity.main.fragment.PagesFragment;
import com.pelnotix.browser.activity.main.fragment.page.PageOpenListener;
import com.pelnotix.browser.activity.main.fragment.page.home.channel.ChannelActivity;
import com.pelnotix.browser.browser.webview.tab.BrowserTab;
import com.pelnotix.browser.launcher.ActivityLauncher;
import com.pelnotix.browser.data.DataManager;
import com.pelnotix.browser.data.channel.Channel;
import com.pelnotix.browser.util.AppUpdateHelper;
import com.pelnotix.browser.util.DisplayUtil;
import com.pelnotix.browser.util.LogUtils;
import com.pelnotix.browser.util.SystemHelper;
import com.pelnotix.browser.util.ToastUtil;
import com.pelnotix.browser.util.ViewUtils;
import com.pelnotix.browser.view.drag.DragGrid;

import java.util.ArrayList;
import java.util.List;

/**
 * The same instance serves as the click listener, the grid item listener and the WeatherManager
 * callback.
 */
public class HomePageFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, WeatherCallback {
    /**
     * Inflated on the first onCreateView and reused afterwards, so the fields bound in initViews
     * survive view recreation.
     */
    private View rootView = null;
    private PageListener mainCallback;
    /**
     * Owner of the channel edit bar shown during drags; may be null, and every use below checks it
     * first.
     */
    private PagesFragment pagesFragment;
    /**
     * Optional; told just before a channel URL is opened from a grid tap.
     */
    private PageOpenListener pageOpenListener;
    private View bigTitleView;
    private TextView locationView;
    private TextView weatherView;
    private TextView airView;
    private TextView airMarkView;
    private TextView temperatureView;
    private DragGrid channelGrid;
    private ChannelGridAdapter channelAdapter;

    /**
     * Needs rootView already inflated. Each call builds a fresh, empty adapter, so loadChannelList
     * has to follow it.
     */
    private void initViews() {
        //设置点击事件
        rootView.findViewById(R.id.tv_search_button).setOnClickListener(this);
        rootView.findViewById(R.id.tv_scan).setOnClickListener(this);

        bigTitleView = rootView.findViewById(R.id.view_big_title);
        locationView = rootView.findViewById(R.id.tv_title_location);
        channelGrid = rootView.findViewById(R.id.userGridView);
        weatherView = rootView.findViewById(R.id.tv_title_wether);
        airView = rootView.findViewById(R.id.tv_title_air);
        airMarkView = rootView.findViewById(R.id.tv_title_air_mark);
        temperatureView = rootView.findViewById(R.id.tv_title_du);
        // The temperature text is clickable and opens the weather page.
        temperatureView.setOnClickListener(this);

        channelAdapter = new ChannelGridAdapter(getActivity());
        channelGrid.setAdapter(channelAdapter);
        channelGrid.setOnItemClickListener(this);
        // Ties grid drags to the edit bar: the bar is shown on start, targets are highlighted
        // while moving, the drop is acted on, and the bar is hidden at the end.
        channelGrid.setDragGridMoveListener(new DragGrid.DragGridMoveListener() {
            @Override
            public void onDragStart() {
                if(pagesFragment!=null){
                    pagesFragment.showChannelEditBar(true);
                }
            }

            @Override
            public void onDragMove(int x, int y) {
                // A target stays selected only while the point (x, y) lies inside it, so moving
                // back out clears the highlight.
                if(pagesFragment!=null&&pagesFragment.getChannelEditBar()!=null) {
                    TextView textViewChannelAddDesk = pagesFragment.getChannelEditBar().getTextViewChannelAddDesk();
                    TextView textViewChannelDelete = pagesFragment.getChannelEditBar().getTextViewChannelDelete();
                    if(textViewChannelAddDesk!=null){
                        textViewChannelAddDesk.setSelected(ViewUtils.isPointInView(textViewChannelAddDesk, x, y));
                    }
                    if(textViewChannelDelete!=null){
                        textViewChannelDelete.setSelected(ViewUtils.isPointInView(textViewChannelDelete, x, y));
                    }
                }
            }

            @Override
            public void onDrop(int x, int y, int position) {
                if(pagesFragment!=null&&pagesFragment.getChannelEditBar()!=null){
                    TextView textViewChannelAddDesk = pagesFragment.getChannelEditBar().getTextViewChannelAddDesk();
                    TextView textViewChannelDelete = pagesFragment.getChannelEditBar().getTextViewChannelDelete();
                    // Hits are worked out before the highlights are cleared. When both report a
                    // hit, add-desk wins because it is tested first.
                    boolean deleteHit=ViewUtils.isPointInView(textViewChannelDelete, x, y);
                    boolean addDeskHit=ViewUtils.isPointInView(textViewChannelAddDesk, x, y);
                    if(textViewChannelDelete!=null){
                        textViewChannelDelete.setSelected(false);
                    }
                    if(textViewChannelAddDesk!=null){
                        textViewChannelAddDesk.setSelected(false);
                    }

                    // position is the dragged item's adapter index; a null channel skips both
                    // actions.
                    final Channel channel=channelAdapter.getChannel(position);
                    if(channel!=null) {
                        if (addDeskHit) {
                            ToastUtil.showMessage("桌面：" + channel.getTitle());
                            // Stored thumbs are resource-id or colour digits, not image
                            // addresses, so the shortcut's icon is the cell's icon as drawn.
                            View cell = channelGrid.getChildAt(position - channelGrid.getFirstVisiblePosition());
                            View icon = cell != null ? cell.findViewById(R.id.image_grid_channel_icon) : null;
                            // The icon's parent is drawn, so the bitmap holds everything that view
                            // renders and not just the icon.
                            View iconFrame = icon != null ? (View) icon.getParent() : null;
                            // A frame that has not been laid out has zero size and createBitmap
                            // would throw, so no shortcut is made in that case.
                            if (iconFrame != null && iconFrame.getWidth() > 0 && iconFrame.getHeight() > 0) {
                                Bitmap bitmap = Bitmap.createBitmap(iconFrame.getWidth(), iconFrame.getHeight(), Bitmap.Config.ARGB_8888);
                                iconFrame.draw(new Canvas(bitmap));
                                SystemHelper.getInstance().createShortcut(channel.getTitle(), bitmap, channel.getUrl());
                            }
                        } else if (deleteHit) {
                            // The channel is removed from the adapter first, then deleted from
                            // storage by its id as a string.
                            channelAdapter.removeChannel(position);
                            DataManager.getInstance().getChannels().deleteById(""+channel.getId());
                        }
                    }
                }
            }

            @Override
            public void onDragEnd() {
                if(pagesFragment!=null){
                    pagesFragment.showChannelEditBar(false);
                }
            }

            @Override
            public void onItemMoved(int oldPosition, int newPosition) {

                if(channelAdapter!=null) {
                    List<Channel> channels = new ArrayList<>();
                    // True when the item moves to a higher adapter index.
                    final boolean isMoveUp = oldPosition < newPosition;
                    Channel movedChannel = channelAdapter.getChannel(oldPosition);
                    int oldOrderId = movedChannel.getOrderId();
                    // shift each channel between the two positions into its neighbour's order slot
                    while (isMoveUp ? (oldPosition < newPosition) : (oldPosition > newPosition)) {
                        // The index steps to the neighbour before the read, so the starting slot
                        // is not revisited and the loop ends on newPosition.
                        int position = isMoveUp ? ++oldPosition : --oldPosition;
                        Channel tempChannel = channelAdapter.getChannel(position);
                        int nextOrderId = tempChannel.getOrderId();
                        tempChannel.setOrderId(oldOrderId);
                        oldOrderId = nextOrderId;
                        channels.add(tempChannel);
                    }
                    // The moved channel takes the order id last freed, the one held at
                    // newPosition.
                    movedChannel.setOrderId(oldOrderId);
                    channels.add(movedChannel);
                    // Only channels whose order id changed are written to storage.
                    DataManager.getInstance().getChannels().updateOrder(channels);
                }
            }
        });
    }

    /**
     * Reads every stored channel. Before initViews has created the adapter, the result is dropped.
     */
    private void loadChannelList() {
        List<Channel> channels = DataManager.getInstance().getChannels().getAll();
        if(channelAdapter!=null){
            channelAdapter.setChannels(channels);
        }
    }

    /**
     * Fills the header from cached values through the same callbacks a live search uses, so most
     * empty cached fields leave the current text in place.
     */
    private void loadWeatherData() {
        String temperatureData = WeatherCache.getInstance().getTemperature();
        String weatherData = WeatherCache.getInstance().getWeather();
        String pm25Data = WeatherCache.getInstance().getPm25();
        String location = WeatherCache.getInstance().getDistrict();
        String wind = WeatherCache.getInstance().getWindDirection();
        String windStrength = WeatherCache.getInstance().getWindSpeed();
        onLocation(location);
        onWeather(weatherData);
        onPm25(pm25Data);
        onTemperature(temperatureData);
        // onWind runs last and fills the air views only when no PM2.5 value is cached, so with a
        // PM2.5 value the air quality display from onPm25 stays.
        onWind(wind, windStrength);
    }

    /**
     * Without this, drags still reorder channels, but the edit bar never shows and drops do
     * nothing.
     */
    public void setPagesFragment(PagesFragment pagesFragment) {
        this.pagesFragment = pagesFragment;
    }

    public void setMainCallback(PageListener listener) {
        this.mainCallback = listener;
    }

    public void setPageOpenListener(PageOpenListener listener) {
        this.pageOpenListener = listener;
    }

    @Override
    public void onLocation(String location) {
        if (!TextUtils.isEmpty(location)) {
            locationView.setText(location);
        }
    }

    @Override
    public void onWind(String wind, String strength) {
        // Wind is only a fallback for the air views. The check reads the cache, not an argument,
        // and empty wind values are still written.
        if (TextUtils.isEmpty(WeatherCache.getInstance().getPm25())) {
            airView.setText(wind);
            airMarkView.setText(strength);
        }
    }

    @Override
    public void onWeather(String weather) {
        if (!TextUtils.isEmpty(weather)) {
            weatherView.setText(weather);
        }
    }

    @Override
    public void onPm25(String pm25) {
        if (!TextUtils.isEmpty(pm25)) {
            // pm25 must be an integer string, since parseInt throws NumberFormatException
            // otherwise. The number picks both the badge colour and the level text.
            int color = WeatherUtils.getAirQualityColor(Integer.parseInt(pm25));
            PaintDrawable drawableBg = new PaintDrawable(ViewUtils.getColor(color));
            // The badge background gets rounded corners of 9dp converted to pixels.
            drawableBg.setCornerRadius(DisplayUtil.dpToPx(getActivity(), 9.0F));
            airView.setText(WeatherUtils.getAirQualityLevel(Integer.parseInt(pm25)));
            airMarkView.setText(pm25);
            ViewUtils.setViewBackground(airMarkView, drawableBg);
        }
    }

    @Override
    public void onTemperature(String temperature) {
        if (!TextUtils.isEmpty(temperature)) {
            // A degree sign is appended, e.g. "23" shows as 23°.
            temperatureView.setText(temperature + "°");
        }
    }





    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.logDebug("HomePageFragment", "onActivityResult（）requestCode="+requestCode);
        // Only OK results are handled. Code 1 is the scanner started in onClick; code 2 is
        // ChannelActivity launched from the grid.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                if(data!=null&&data.getExtras()!=null) {
                    // The scanned text goes to the current tab as input. Nothing happens when the
                    // text is empty or there is no current tab.
                    String scanResult = data.getExtras().getString("scan_result", null);
                    LogUtils.logDebug("HomePageFragment", "scan_result="+scanResult);
                    if (!TextUtils.isEmpty(scanResult)) {
                        BrowserTab browserTab = StarApplication.getInstance().getBrowserEngine().getTabManager().getCurrentTab();
                        if (browserTab != null) {
                            browserTab.loadInput(scanResult);
                        }
                    }

                }
            }else if(requestCode==2){
                // Channels may have been edited in ChannelActivity, so the grid reloads from
                // storage.
                loadChannelList();
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogUtils.logDebug("HomePageFragment", "onAttach()");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_scan:
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.tv_search_button:
                StarApplication.getInstance().getBrowserEngine().showSearch(true,null);
                break;
            case R.id.tv_title_du:
                // Starts a fresh weather search with this fragment as the callback, then at once
                // opens the weather URL already in the cache.
                WeatherManager.getInstance().searchWeather(this);
                String weatherUrl=WeatherCache.getInstance().getWeatherUrl(false);
                StarApplication.getInstance().getBrowserEngine().openUrl(weatherUrl,true,true,true,null);
                break;
            default:
                break;
        }
    }

    /**
     * 在Fragment对象第一次创建时被调用。
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 实例化Fragment用户界面
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.logDebug("HomePageFragment", "onCreateView()");
        // When reused, the root view must first be detached from its old parent, because a view
        // can have only one parent and re-adding it would throw.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home_page, container, false);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        // Weather is requested on every view creation, with results delivered back through this
        // fragment's callbacks.
        WeatherManager.getInstance().searchWeather(this);
        return rootView;
    }




    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the channel grid is handled; clicks from any other adapter view are ignored.
        switch (parent.getId()) {
            case R.id.userGridView:
                // Accepts only positions 0..count-1. The last cell is the channel-editing entry,
                // not a channel: with count 5, position 4 opens ChannelActivity and positions 0 to
                // 3 open their URLs.
                if(channelAdapter!=null&&channelAdapter.getCount()>0&&channelAdapter.getCount()>position&&position>-1) {
                    if (channelAdapter.getCount() - 1 == position) {
                        ActivityLauncher.getInstance().launchForResult(this, getActivity(), ChannelActivity.class, 2);
                    } else {
                        Channel channel = channelAdapter.getChannel(position);
                        if (null != channel) {
                            String url = channel.getUrl();
                            if (!TextUtils.isEmpty(url)) {
                                // The listener is told only when there is a URL to open, and
                                // always before the open call.
                                if (pageOpenListener != null) {
                                    pageOpenListener.onBeforePageOpen();
                                }
                                StarApplication.getInstance().getBrowserEngine().openUrl(url, false, true);
                            }
                        }
                    }
                }
                break;

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LogUtils.logDebug("HomePageFragment", "onViewCreated()");
        // Runs on every view creation, including reuse, so listeners and the adapter are rebuilt.
        // The channel and weather loads that follow depend on the adapter and views it binds.
        initViews();
        loadChannelList();
        loadWeatherData();
        // The update check runs only when AppUpdateHelper.hasDayChanged returns true.
        if(AppUpdateHelper.hasDayChanged()) {
            AppUpdateHelper.checkUpdate(getActivity(),false);
        }
        super.onViewCreated(view, savedInstanceState);
    }


}
