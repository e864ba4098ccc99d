/*
 * Loads a paged list of channels from a remote channel service and feeds it into a pull-to-refresh
 * list backed by ChannelAdapter. Each request asks for 20 entries starting at pageIndex times 20.
 * Refresh resets pageIndex to 0 and load-more increments it, and the response handler replaces or
 * appends the adapter's items depending on pageIndex. The fragment is its own Retrofit callback
 * and switches an error-state view between loading, no-network and content. The change listener
 * must be set before the view is created, because the adapter captures it then.
 */
package com.pelnotix.browser.activity.main.fragment.page.home.channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.activity.base.BaseFragment;
import com.pelnotix.browser.network.ApiDefinitions;
import com.pelnotix.browser.network.RetrofitClient;
import com.pelnotix.browser.data.DataManager;
import com.pelnotix.browser.data.channel.Channel;
import com.pelnotix.browser.data.channel.ChannelDao;
import com.pelnotix.browser.util.AppUpdateHelper;
import com.pelnotix.browser.util.LogUtils;
import com.pelnotix.browser.util.ToastUtil;
import com.pelnotix.browser.view.loaderror.XiaomaErrorStateView;
import com.pelnotix.browser.view.xlistview.XListView;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChannelFragment  extends BaseFragment
        implements AdapterView.OnItemClickListener, XListView.XListViewListener, Callback<ResponseBody> {
    private View rootView = null;
    private XiaomaErrorStateView errorView;
    private XListView listView;
    private ChannelAdapter adapter;
    private ChannelChangeListener listener;
    /**
     * Zero-based page number. The offset sent to the server is pageIndex * 20, so page 2 asks for
     * entries 40 to 59.
     */
    private int pageIndex = 0;
    /**
     * Only the most recent request is kept, so onDestroy can cancel just that one.
     */
    private Call<ResponseBody> call;

    /**
     * Removes in place every channel whose title or description contains the character 女. After a
     * removal, both the index and the bound drop by one, so the entry that slid into slot i is
     * checked next. For [A, 女B, 女C, D] it removes index 1, checks index 1 again (now 女C), removes
     * it too and ends with [A, D].
     */
    private List<Channel> filterAdultChannels(List<Channel> items) {
        if(items != null) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                Channel item = items.get(i);
                if (item.getTitle().contains("女") || item.getDescription().contains("女")) {
                    items.remove(i);
                    --size;
                    --i;
                }
            }
        }
        return items;
    }

    private void loadChannels() {
        // A new service is built for every load. The callback is this fragment, so onResponse or
        // onFailure runs for every page, on the main thread as Retrofit does on Android.
        call = RetrofitClient.getInstance()
                .createService(ApiDefinitions.ChannelApi.class, "https://webapp.browser.miui.com/api/v6/")
                .getChannels(pageIndex * 20, 20);
        call.enqueue(this);

    }

    private void finishRefresh() {
        if (listView != null) {
            listView.stopRefresh();
            listView.stopLoadMore();
            listView.setRefreshTime("刚刚");
        }
    }

    private void finishLoadMore() {
        if (listView != null)
            listView.showNoMoreData();
    }

    public void setChannelChangeListener(ChannelChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLoadMore() {
        // The index advances before the request is sent, so the response handler sees a non-zero
        // page and appends.
        ++pageIndex;
        loadChannels();
    }

    @Override
    public void onRefresh() {
        pageIndex = 0;
        // The reload is posted on the root view with a 1000 ms delay. pageIndex is already 0, so
        // the response replaces the list.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadChannels();
            }
        }, 1000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view re-creations, so the adapter is built and the
        // first load runs only once. On reuse the view is detached from its old parent, because a
        // view can belong to only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_channel, container, false);
            errorView = rootView.findViewById(R.id.xiaoma_error_view_id);
            listView = rootView.findViewById(R.id.xListView);
            listView.setPullLoadEnable(true);
            listView.setXListViewListener(this);
            listView.setOnItemClickListener(this);
            // The adapter takes whatever listener is set at this moment, so a listener set later
            // does not reach its add buttons.
            adapter = new ChannelAdapter(listener);
            listView.setAdapter(adapter);
            // A tap on the error view restarts from the first page and shows the loading state
            // while the request runs.
            errorView.setOtherViewAndListener(listView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorView.showState(XiaomaErrorStateView.ErrorType.ERROR_TYPE_LOADING, null);
                    pageIndex = 0;
                    loadChannels();
                }
            });

            errorView.showState(XiaomaErrorStateView.ErrorType.ERROR_TYPE_LOADING, null);
            loadChannels();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (call != null) {
            call.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // Any transport failure shows the no-network state, and Retrofit also reports a call
        // cancelled in onDestroy here.
        errorView.showState(XiaomaErrorStateView.ErrorType.ERROR_TYPE_NO_NET, null);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (adapter != null) {
            // The position is shifted down by one, so list position 1 maps to item 0. Position 0
            // and out-of-range positions get null from getItemAt and are ignored.
            Channel channel = adapter.getItemAt(i - 1);
            if (channel != null) {
                ChannelDao channelDao = DataManager.getInstance().getChannels();
                if(channelDao != null) {
                    channel.setAddFrom(4);
                    channelDao.add(channel);
                    ToastUtil.showMessage(channel.getTitle() + " 添加成功");
                }

                // The listener is notified whenever a channel was found, even if the DAO is absent
                // and nothing was stored.
                if(listener != null) {
                    listener.onChannelChanged();
                }
            }
        }
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (!response.isSuccessful()) {
            errorView.showState(XiaomaErrorStateView.ErrorType.ERROR_TYPE_NO_NET, null);
        } else {
            // The content state is shown before the body is read, and it is replaced by no-network
            // only if reading throws.
            errorView.showState(XiaomaErrorStateView.ErrorType.ERROR_TYPE_NO_ERROR, null);
            try {
                String resultData = response.body().string();
                LogUtils.logDebug("ChannelFragment","resultData=" + resultData);
                List<Channel> channels = ChannelJsonParser.parseChannels(resultData);
                if (adapter != null) {
                    // A page shorter than 20 entries is taken as the last one, and the list shows
                    // that there is no more data. A full page stops the refresh and load-more
                    // spinners. The parser never returns null, so an unparsable body counts as an
                    // empty last page.
                    if (channels != null && channels.size() < 20) {
                        finishLoadMore();
                    } else {
                        finishRefresh();
                    }

                    // The filter runs only when AppUpdateHelper reports the app was opened today.
                    // It runs after the page-size check, so a page of 20 still counts as full even
                    // if some entries are removed.
                    if(AppUpdateHelper.isOpenedToday())
                        channels = filterAdultChannels(channels);
                    // Page 0 replaces the adapter's list, and any later page is appended to it.
                    if (pageIndex == 0)
                        adapter.setItems(channels);
                    else
                        adapter.appendItems(channels);

                }
            } catch (IOException e) {
                e.printStackTrace();
                errorView.showState(XiaomaErrorStateView.ErrorType.ERROR_TYPE_NO_NET, null);
            }
        }
    }

    public static interface ChannelChangeListener {
        void onChannelChanged();
    }
}
