/*
 * Tracks the finger's raw Y in onTouchEvent and turns each move into a change of the header
 * container's height or the footer content's bottom margin, divided by PULL_RATIO. When the finger
 * lifts, that height or margin decides whether startRefresh or startLoadMore runs, and a
 * ValueAnimator then eases it back. The flags pullLoadEnable, refreshing, loadingMore and
 * noMoreData are shared by the touch code, the footer tap and the public methods, and they decide
 * both what may start and which hint text shows. The listener is called once per start, and the
 * same action cannot start again until stopRefresh, stopLoadMore or showNoMoreData clears its
 * flag.
 */
package com.pelnotix.browser.view.xlistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnotix.browser.R;

/**
 * ListView with pull to refresh and load more. It always has one header row (the refresh
 * header), so adapter item i is list position i + 1; the load-more footer follows the items once
 * an adapter is set. Pulling the header down past its height and letting go refreshes; pulling the
 * footer up, or tapping it, loads more. The owner ends each with stopRefresh / stopLoadMore, or
 * with showNoMoreData once the last page is in.
 */
public class XListView extends ListView {
    /**
     * Finger travel per pixel of header or footer pulled, so pulling feels heavy.
     */
    private static final float PULL_RATIO = 1.8f;
    /**
     * How far the footer must be pulled up before letting go loads more.
     */
    private static final int PULL_LOAD_MORE_DELTA = 50;
    /**
     * Length in milliseconds of both slide-back animations, header and footer.
     */
    private static final long RESET_DURATION = 250;

    /**
     * These states only pick the header hint text; whether a refresh is running is held by the
     * refreshing flag.
     */
    private static final int HEADER_NORMAL = 0;
    private static final int HEADER_READY = 1;
    private static final int HEADER_REFRESHING = 2;

    private XListViewListener listener;

    /**
     * The container's layout height is the pulled distance, while the content's measured height is
     * the threshold for the ready state and the height kept during a refresh.
     */
    private View headerContainer;
    private View headerContent;
    private TextView headerHint;
    private TextView headerTime;

    /**
     * footerView is the list row, and footerContent is the part that is shown or hidden and whose
     * bottom margin is the pulled distance.
     */
    private View footerView;
    private View footerContent;
    private View footerProgress;
    private TextView footerHint;
    private boolean footerAdded = false;

    private boolean pullLoadEnable = false;
    private boolean refreshing = false;
    private boolean loadingMore = false;
    /**
     * Set by showNoMoreData and cleared only by startRefresh; while it is set, canLoadMore is
     * false and the footer keeps its no-more text.
     */
    private boolean noMoreData = false;

    /**
     * -1 means no gesture is being tracked; up and cancel restore it so that the next event seeds
     * a fresh starting point.
     */
    private float lastY = -1;
    private ValueAnimator headerAnimator;
    private ValueAnimator footerAnimator;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // The header row is a plain frame whose only child, the container, changes height.
        LinearLayout headerRow = new LinearLayout(context);
        // The parent is passed only to resolve layout params; the container is attached below with
        // height 0, so the header starts out of sight.
        headerContainer = inflater.inflate(R.layout.xlistview_header, headerRow, false);
        headerContent = headerContainer.findViewById(R.id.xlistview_header_content);
        headerHint = headerContainer.findViewById(R.id.xlistview_header_hint);
        headerTime = headerContainer.findViewById(R.id.xlistview_header_time);
        headerRow.addView(headerContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // Added as not selectable, so the header row takes no taps.
        addHeaderView(headerRow, null, false);

        // Not attached here; setAdapter adds it as a footer row.
        footerView = inflater.inflate(R.layout.xlistview_footer, this, false);
        footerContent = footerView.findViewById(R.id.xlistview_footer_content);
        footerProgress = footerView.findViewById(R.id.xlistview_footer_progress);
        footerHint = footerView.findViewById(R.id.xlistview_footer_hint);
        // A tap goes through the same guards as a pull, so it does nothing while disabled,
        // loading, refreshing or complete.
        footerContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        footerContent.setVisibility(View.GONE);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer goes after the items, so it is added once, when the first adapter comes.
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerView, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    /**
     * Shows or hides the load-more footer.
     */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        if (enable) {
            footerContent.setVisibility(View.VISIBLE);
            updateFooterState();
        } else {
            footerContent.setVisibility(View.GONE);
            // Drops any leftover pull margin so the footer is flat when enabled again.
            setFooterMargin(0);
        }
    }

    /**
     * Ends a refresh: the header slides back out.
     */
    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            setHeaderState(HEADER_NORMAL);
            // refreshing is already false here, so the header slides all the way to 0.
            resetHeaderHeight();
        }
    }

    /**
     * Ends a load more; the footer offers more again.
     */
    public void stopLoadMore() {
        if (loadingMore) {
            loadingMore = false;
            updateFooterState();
        }
    }

    public void setRefreshTime(String time) {
        // The time string is shown as given after a fixed label, with no formatting.
        headerTime.setText("最近更新：" + time);
    }

    /**
     * Marks the list as complete: any refresh or load more in progress ends, and the footer says
     * there is no more until the next refresh.
     */
    public void showNoMoreData() {
        noMoreData = true;
        // Cleared directly rather than through stopLoadMore; with loadingMore false,
        // updateFooterState below shows the no-more text.
        loadingMore = false;
        stopRefresh();
        updateFooterState();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A move that arrives without a down seen here still gets a starting point, so its first
        // delta is 0.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The header changes only at the top of the list, and only when it is already open
                // (pulling up then shrinks it) or the finger moves down. For example, a 36 px move
                // down adds 20 px of height, and setSelection(0) keeps the list pinned to the
                // header while it grows.
                if (getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
                    setHeaderHeight(getHeaderHeight() + (int) (deltaY / PULL_RATIO));
                    setSelection(0);
                } else if (isAtBottom() && canLoadMore() && (getFooterMargin() > 0 || deltaY < 0)) {
                    setFooterMargin(getFooterMargin() + (int) (-deltaY / PULL_RATIO));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    // A refresh starts only when the header is pulled past its content's full
                    // height; the check for a content height above zero skips the case where the
                    // content has not been measured yet.
                    if (!refreshing && getHeaderHeight() > headerContent.getHeight() && headerContent.getHeight() > 0) {
                        startRefresh();
                    }
                    // Runs whether or not a refresh started: the header settles to the content
                    // height while refreshing and to 0 otherwise.
                    resetHeaderHeight();
                }
                if (isAtBottom()) {
                    // A margin of 51 starts loading and 50 does not; at ratio 1.8 that takes a
                    // little over 90 px of travel, or more when many small moves each lose a
                    // fraction to the int cast.
                    if (getFooterMargin() > PULL_LOAD_MORE_DELTA) {
                        startLoadMore();
                    }
                    resetFooterMargin();
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * getCount includes the header and footer rows, so once the footer is added this holds when
     * the footer row is on screen.
     */
    private boolean isAtBottom() {
        return getLastVisiblePosition() == getCount() - 1;
    }

    private boolean canLoadMore() {
        return pullLoadEnable && !loadingMore && !noMoreData;
    }

    /**
     * Clearing noMoreData lets a refresh reopen loading more, and the footer text is updated to
     * match.
     */
    private void startRefresh() {
        refreshing = true;
        noMoreData = false;
        setHeaderState(HEADER_REFRESHING);
        updateFooterState();
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void startLoadMore() {
        // Loading more is also refused while a refresh is running.
        if (!canLoadMore() || refreshing) {
            return;
        }
        loadingMore = true;
        updateFooterState();
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private int getHeaderHeight() {
        return headerContainer.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        if (height < 0) {
            height = 0;
        }
        ViewGroup.LayoutParams params = headerContainer.getLayoutParams();
        params.height = height;
        headerContainer.setLayoutParams(params);
        if (!refreshing) {
            int contentHeight = headerContent.getHeight();
            // While refreshing, the hint keeps its refreshing text however far the header is
            // pulled.
            setHeaderState(contentHeight > 0 && height > contentHeight ? HEADER_READY : HEADER_NORMAL);
        }
    }

    /**
     * Slides the header back: to its full height while refreshing, else out of sight.
     */
    private void resetHeaderHeight() {
        int from = getHeaderHeight();
        // The min stops the header from growing back: pulled to 80 px with 60 px of content, it
        // slides to 60, while at 40 px it stays at 40.
        int to = refreshing ? Math.min(from, headerContent.getHeight()) : 0;
        // Any running slide is cancelled before the equality check, so an old animation cannot
        // overwrite the new height.
        if (headerAnimator != null) {
            headerAnimator.cancel();
        }
        if (from == to) {
            return;
        }
        headerAnimator = ValueAnimator.ofInt(from, to);
        headerAnimator.setDuration(RESET_DURATION);
        headerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = headerContainer.getLayoutParams();
                // Sets the params directly instead of calling setHeaderHeight, so the hint text is
                // not recomputed during the slide.
                params.height = (Integer) animation.getAnimatedValue();
                headerContainer.setLayoutParams(params);
            }
        });
        headerAnimator.start();
    }

    private void setHeaderState(int state) {
        if (state == HEADER_READY) {
            headerHint.setText("松开刷新数据");
        } else if (state == HEADER_REFRESHING) {
            headerHint.setText("正在加载...");
        } else {
            headerHint.setText("下拉刷新");
        }
    }

    private int getFooterMargin() {
        // The cast requires footerContent to sit in a LinearLayout in the footer layout.
        return ((LinearLayout.LayoutParams) footerContent.getLayoutParams()).bottomMargin;
    }

    private void setFooterMargin(int margin) {
        if (margin < 0) {
            margin = 0;
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) footerContent.getLayoutParams();
        params.bottomMargin = margin;
        footerContent.setLayoutParams(params);
        // While loading or complete, pulling does not replace the hint set by updateFooterState.
        if (!loadingMore && !noMoreData) {
            footerHint.setText(margin > PULL_LOAD_MORE_DELTA ? "松开载入更多" : "查看更多");
        }
    }

    private void resetFooterMargin() {
        int from = getFooterMargin();
        if (footerAnimator != null) {
            footerAnimator.cancel();
        }
        // Cancels first, as the header does, then stops when there is no margin to animate.
        if (from == 0) {
            return;
        }
        footerAnimator = ValueAnimator.ofInt(from, 0);
        footerAnimator.setDuration(RESET_DURATION);
        footerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) footerContent.getLayoutParams();
                params.bottomMargin = (Integer) animation.getAnimatedValue();
                footerContent.setLayoutParams(params);
            }
        });
        footerAnimator.start();
    }

    /**
     * Loading takes priority over no-more-data, which takes priority over the idle text.
     */
    private void updateFooterState() {
        if (loadingMore) {
            footerProgress.setVisibility(View.VISIBLE);
            footerHint.setText("正在加载...");
        } else if (noMoreData) {
            footerProgress.setVisibility(View.GONE);
            footerHint.setText("没有更多数据了");
        } else {
            footerProgress.setVisibility(View.GONE);
            footerHint.setText("查看更多");
        }
    }

    /**
     * Told when the user asks for a refresh or for more items.
     */
    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
