package com.pelnotix.browser.activity.childs.history;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView with a pinned group header: the header view given to setHeaderView is drawn
 * over the top of the list, showing the group of the first visible row, and is pushed up by the
 * next group's row as it arrives. An adapter that implements HeaderAdapter fills the header.
 */
public class EaseExpandableListView extends ExpandableListView {

    /**
     * Fills the pinned header for the given group.
     */
    public interface HeaderAdapter {
        void configureHeader(View header, int groupPosition);
    }

    private View headerView;
    private boolean headerVisible;

    public EaseExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view drawn as the pinned group header; it should look like the group rows.
     */
    public void setHeaderView(View view) {
        headerView = view;
        if (headerView != null) {
            // The header is drawn over the list's top edge, so no fading edge is kept there while
            // a header is set.
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Rows are drawn first so the header lands on top of them.
        super.dispatchDraw(canvas);
        if (headerView == null) {
            return;
        }
        int offset = updateHeader();
        if (headerVisible) {
            canvas.save();
            canvas.translate(0, offset);
            // The header is laid out at 0,0; the canvas translation supplies its offset.
            drawChild(canvas, headerView, getDrawingTime());
            canvas.restore();
        }
    }

    /**
     * Fills and lays out the header for the first visible row; returns its vertical offset
     * (negative while the next group's row pushes it up).
     */
    private int updateHeader() {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        int firstPosition = getFirstVisiblePosition();
        long packed = getExpandableListPosition(firstPosition);
        int group = getPackedPositionGroup(packed);
        // No header when there is no adapter or row, or when the first visible row maps to no
        // group.
        if (adapter == null || group < 0 || group >= adapter.getGroupCount() || getChildCount() == 0) {
            headerVisible = false;
            return 0;
        }
        // No header over a group row that is already at the top.
        if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_GROUP && getChildAt(0).getTop() >= 0) {
            headerVisible = false;
            return 0;
        }
        if (adapter instanceof HeaderAdapter) {
            ((HeaderAdapter) adapter).configureHeader(headerView, group);
        }
        int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
        // Full list width, natural height.
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        headerView.measure(widthSpec, heightSpec);
        int headerHeight = headerView.getMeasuredHeight();
        headerView.layout(0, 0, getWidth(), headerHeight);
        headerVisible = true;

        int offset = 0;
        if (group + 1 < adapter.getGroupCount()) {
            // Example: header 60 px high, next group's row top at 40 → offset -20, so the header
            // rides 20 px up and its bottom meets that row.
            int nextFlat = getFlatListPosition(getPackedPositionForGroup(group + 1));
            int index = nextFlat - firstPosition;
            // Offset stays 0 unless the next group's row is on screen.
            if (index >= 0 && index < getChildCount()) {
                int top = getChildAt(index).getTop();
                if (top < headerHeight) {
                    offset = top - headerHeight;
                }
            }
        }
        return offset;
    }
}
