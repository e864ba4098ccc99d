/*
 * A fragment that shows the search bar, which is built once and kept with its root view across
 * view re-creations. It also acts as a click listener: a click on the view with id tv_title_du
 * opens the weather page URL through the browser engine. setListener must run before onViewCreated
 * first adds the bar, because the listener is passed to SearchBarView only at that point.
 */
package com.pelnotix.browser.activity.main.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelnotix.browser.R;
import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.action.weather.WeatherCache;
import com.pelnotix.browser.activity.base.BaseFragment;
import com.pelnotix.browser.activity.main.ui.search.SearchBarView;
import com.pelnotix.browser.util.LogUtils;

public class SearchFragment extends BaseFragment implements View.OnClickListener {
    private View rootView = null;

    protected FrameLayout subSearch;

    private SearchBarView searchView;

    /**
     * Handed to the search bar when it is created; setting it later does not reach an existing
     * bar.
     */
    private PageListener listener;

    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    // Activity和Fragment开始绑定的回调。在这个之后可以通过getActivity()拿到Activity对象
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogUtils.logDebug("SearchFragment", "onAttach()");
    }

    @Override
    public void onClick(View v) {
        // Only the tv_title_du id is handled; clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.tv_title_du:
                String url = WeatherCache.getInstance().getWeatherUrl(false);
                StarApplication.getInstance().getBrowserEngine().openUrl(url, true, true, true, null);
                break;
        }
    }

    // 初始化Fragment。可在这里获取传入的参数
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    // 创建Fragment的布局
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.logDebug("SearchFragment", "onCreateView()");
        // The inflated root is kept and, on reuse, detached from its previous parent so the
        // framework can attach it again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_search, container, false);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.logDebug("SearchFragment", "onResume()");
    }

    /**
     * Does nothing before onViewCreated has created the search bar.
     */
    public void setSearchText(String text) {
        if (searchView != null) {
            searchView.setEditText(text);
        }
    }


    // Fragment的布局加载完成的回调
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtils.logDebug("SearchFragment", "onViewCreated()");
        // Looked up on every view creation; on a reused root it is the same container.
        subSearch = view.findViewById(R.id.sub_search);
        // The search bar is added once; a reused rootView still holds it.
        if (searchView == null) {
            searchView = new SearchBarView(getActivity(), StarApplication.getInstance().getBrowserEngine());
            // The listener is passed only at creation, so setListener() must be called before this
            // runs.
            searchView.setPageListener(listener);
            subSearch.addView(searchView);
        }
    }

}
