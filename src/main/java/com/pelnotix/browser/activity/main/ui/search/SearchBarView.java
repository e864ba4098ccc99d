/*
 * Search bar that turns typed text into either a direct page load or a search-engine query in the
 * current tab. A text watcher trims the input, and updateState switches the action button label
 * and the clear button and fills or empties the suggestion list. Text that is not a URL triggers
 * an asynchronous suggestion fetch. The action button and a tapped suggestion both go through
 * search, which loads the page and then calls reset to clear the input, hide the keyboard and show
 * the home page. The engine icon opens a picker that stores the chosen engine and refreshes the
 * icon.
 */
package com.pelnotix.browser.activity.main.ui.search;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnotix.browser.R;
import com.pelnotix.browser.StarApplication;
import com.pelnotix.browser.config.SettingsHelper;
import com.pelnotix.browser.action.suggest.SuggestAdapter;
import com.pelnotix.browser.action.suggest.SuggestFetcher;
import com.pelnotix.browser.action.suggest.SuggestResult;
import com.pelnotix.browser.activity.main.fragment.PageListener;
import com.pelnotix.browser.browser.controller.BrowserController;
import com.pelnotix.browser.browser.webview.tab.BrowserTab;
import com.pelnotix.browser.browser.webview.nightmode.NightModeHelper;
import com.pelnotix.browser.util.SoftInputUtils;
import com.pelnotix.browser.view.dialog.ChoiceDialog;

public class SearchBarView extends RelativeLayout
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView cancelButton;
    private TextView enginesIcon;
    private EditText searchInput;
    private TextView clearButton;
    private ListView suggestionList;

    private PageListener pageListener;
    private BrowserController browser;
    private SuggestAdapter suggestionAdapter;
    /**
     * Kept for resource lookup and for the Activity cast when the engine picker opens, so the view
     * must be built with an Activity context.
     */
    private Context context;

    /**
     * No attribute set is passed to the parent, so this view is built from code only.
     */
    public SearchBarView(Context context, BrowserController browser) {
        super(context, null);
        this.browser = browser;
        this.context = context;

        initViews(context);

        // The adapter is attached after initViews because suggestionList only exists once the
        // layout has been inflated into this view.
        suggestionAdapter = new SuggestAdapter();
        suggestionList.setAdapter(suggestionAdapter);
        suggestionList.setOnItemClickListener(this);
    }

    private void initViews(Context context) {
        LayoutInflater
                .from(context)
                .inflate(R.layout.title_engines_search, this);

        cancelButton = findViewById(R.id.tv_cancel);
        enginesIcon = findViewById(R.id.tv_engines_icon);
        searchInput = findViewById(R.id.tv_search_key);
        clearButton = findViewById(R.id.tv_delete);
        suggestionList = findViewById(R.id.xListView);

        enginesIcon.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyword = s.toString();

                // Text is trimmed only when it is non-empty. Whitespace-only input, such as three
                // spaces, therefore becomes "" and puts the bar in its empty state.
                if (!TextUtils.isEmpty(keyword)) {
                    keyword = keyword.trim();
                }

                updateState(keyword);
            }
        });
    }

    private void updateState(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            cancelButton.setText("取消");

            clearButton.setVisibility(View.GONE);
            suggestionAdapter.setSuggestions(null);
        } else {
            clearButton.setVisibility(View.VISIBLE);
            if (URLUtil.isNetworkUrl(keyword)) {
                cancelButton.setText("前往");
                suggestionAdapter.setSuggestions(null);
            } else {
                cancelButton.setText("搜索");
                fetchSuggestions(keyword);
            }
        }
    }

    private void fetchSuggestions(String keyword) {
        // Each edit that leaves non-URL text sends its own request through the shared
        // SuggestFetcher instance, so several requests can be outstanding at once.
        SuggestFetcher.getInstance().fetch(keyword, new SuggestFetcher.SuggestCallback() {
            @Override
            public void onResult(SuggestResult result) {
                // A null result or word list leaves the current suggestions in place rather than
                // clearing them. Errors are ignored the same way, and so is an answer for text
                // the box no longer holds.
                if (result == null || result.words == null
                        || !keyword.equals(searchInput.getText().toString().trim())) {
                    return;
                }

                suggestionAdapter.setSuggestions(result);
            }

            @Override
            public void onError() {
            }
        });
    }

    //更新搜索引擎的图标
    private void updateEngineIcon() {
        // The stored setting is a drawable resource id, which is applied as the icon's background.
        int enginesIconCode = SettingsHelper.getSearchEngineIcon();
        this.enginesIcon.setBackgroundResource(enginesIconCode);
    }

    /**
     * The page loads into whatever tab the tab manager reports as current. If there is no current
     * tab nothing loads, but reset still runs.
     */
    private void search(String keyword) {
        BrowserTab currentTab = StarApplication.getInstance().getBrowserEngine()
                .getTabManager()
                .getCurrentTab();
        if (currentTab != null) {
            if (URLUtil.isNetworkUrl(keyword)) {
                currentTab.loadUrl(keyword, null);
            } else {
                String engine = SettingsHelper.getSearchEngineValue();
                // The engine value is used as a prefix and the keyword is appended encoded. For
                // example, a prefix ending in "?q=" followed by "C# 猫" becomes
                // "...?q=C%23%20%E7%8C%AB".
                currentTab.loadUrl(engine + Uri.encode(keyword), null);
            }
        }
        // reset calls setText(null), which fires the text watcher. The label then returns to
        // cancel, the clear button hides and the suggestion list empties.
        reset();
    }

    //标题栏主题
    private void applyTheme() {
        // This runs on every activate, so engine or night-mode changes made elsewhere show up the
        // next time the bar opens.
        updateEngineIcon();

        if (NightModeHelper.isNightMode()) {
            setBackgroundResource(R.color.night_mode_on_bg);
        } else {
            setBackgroundResource(R.color.night_mode_off_bg);
        }
    }

    /**
     * Focus is requested before the keyboard call so that the input is the view the keyboard
     * serves.
     */
    public void activate() {
        // 显示输入框
        searchInput.requestFocus();
        SoftInputUtils.toggleKeyboard(searchInput);
        applyTheme();
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * Requires setPageListener to have been called first, since pageListener is dereferenced
     * without a null check.
     */
    public void reset() {
        // 重置输入框
        searchInput.setText(null);
        // 隐藏输入框
        SoftInputUtils.hideKeyboard(searchInput);
        // 恢复主页页面
        pageListener.onHomePageShow();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                // A visible clear button means the trimmed text is non-empty, so the button acts
                // as search or go on that trimmed text.
                if (clearButton.getVisibility() == View.VISIBLE) {
                    search(searchInput.getText().toString().trim());
                } else {
                    reset();
                }
                SoftInputUtils.hideKeyboard(searchInput);
                break;
            case R.id.tv_delete:
                // Clearing goes through the text watcher, which resets the label, hides this
                // button and empties the suggestions. The keyboard stays up and reset is not
                // called.
                searchInput.setText(null);
                break;

            case R.id.tv_engines_icon: {
                // The tapped position is stored as the engine selection, so selectSearchEngine
                // receives an index in the order of the search_engines_names array. The icon is
                // refreshed right after.
                String[] names = context.getResources().getStringArray(R.array.search_engines_names);
                ChoiceDialog.show(
                        (Activity) this.context,
                        names,
                        SettingsHelper.getSearchEngineName(),
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                SettingsHelper.selectSearchEngine(position);
                                updateEngineIcon();
                            }
                        }
                );
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The suggestion text goes through search unchanged. A suggestion that is itself a network
        // URL loads directly, and any other gets the engine prefix.
        String item = suggestionAdapter.getSuggestion(position);

        search(item);
    }

    /**
     * setText fires the watcher, so the label and suggestions update at once. The cursor then
     * moves to the end, so "abc" puts it at 3, and activate focuses the box.
     */
    public void setEditText(String keyWords) {
        if (searchInput != null) {
            searchInput.setText(keyWords);

            if (!TextUtils.isEmpty(keyWords)) {
                searchInput.setSelection(keyWords.length());
            }
            //弹起键盘
            activate();
        }
    }
}
