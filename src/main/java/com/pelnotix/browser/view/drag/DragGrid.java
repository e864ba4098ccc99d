package com.pelnotix.browser.view.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.pelnotix.browser.util.LogUtils;

/**
 * GridView whose cells can be dragged after a long press. A floating copy of the cell follows the
 * finger; passing over another cell moves the dragged one there. The last cell (the add tile) can
 * neither be dragged nor be moved onto. Coordinates given to the listener are raw screen
 * coordinates.
 */
public class DragGrid extends GridView {
    private static final String TAG = "DragGrid";
    /**
     * Alpha of the floating copy of the dragged cell.
     */
    private static final int DRAG_IMAGE_ALPHA = 180;

    private DragGridMoveListener dragGridMoveListener;

    private boolean dragging = false;
    private int dragPosition = INVALID_POSITION;
    private float lastRawX;
    private float lastRawY;
    /**
     * Distance from the finger to the dragged cell's top left corner.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    private BitmapDrawable dragImage;
    private View overlayHost;
    private final int[] location = new int[2];

    public DragGrid(Context context) {
        super(context);
        init();
    }

    public DragGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragGrid(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return startDrag(view, position);
            }
        });
    }

    public void setDragGridMoveListener(DragGridMoveListener listener) {
        this.dragGridMoveListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Raw coordinates are kept for every event, because the long-press callback gets no event
        // and the floating image and the listener work in screen coordinates.
        lastRawX = ev.getRawX();
        lastRawY = ev.getRawY();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Grid-local coordinates, as pointToPosition needs.
                moveDrag((int) ev.getX(), (int) ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                endDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag(false);
                break;
            default:
                break;
        }
        // Every event during a drag is consumed and kept from the GridView, so the grid does not
        // scroll under the finger.
        return true;
    }

    /**
     * Starts dragging the cell at position; refused for the last cell and positions out of range.
     */
    private boolean startDrag(View view, int position) {
        ListAdapter adapter = getAdapter();
        // count - 1 excludes the last cell. With one cell nothing can be dragged, and a drag
        // already running refuses a second one.
        if (dragging || adapter == null || position < 0 || position >= adapter.getCount() - 1) {
            return false;
        }
        dragging = true;
        dragPosition = position;
        LogUtils.logDebug(TAG, "startDrag() position=" + position);

        // A view with no size cannot back a bitmap. The drag then goes on without a floating
        // image.
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            dragImage = new BitmapDrawable(getResources(), bitmap);
            dragImage.setAlpha(DRAG_IMAGE_ALPHA);
            view.getLocationOnScreen(location);
            // Example: finger at (300, 500) on screen and cell at (250, 420) give an offset of
            // (50, 80), so the image keeps the grabbed point under the finger.
            touchOffsetX = (int) lastRawX - location[0];
            touchOffsetY = (int) lastRawY - location[1];
            // The root view's overlay lets the image be drawn outside the grid's own bounds.
            overlayHost = getRootView();
            overlayHost.getOverlay().add(dragImage);
            positionDragImage();
            view.setVisibility(View.INVISIBLE);
        }
        if (getParent() != null) {
            // Keeps parents from taking over the move events while dragging.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (dragGridMoveListener != null) {
            dragGridMoveListener.onDragStart();
        }
        return true;
    }

    private void moveDrag(int x, int y) {
        positionDragImage();
        if (dragGridMoveListener != null) {
            dragGridMoveListener.onDragMove((int) lastRawX, (int) lastRawY);
        }
        int target = pointToPosition(x, y);
        ListAdapter adapter = getAdapter();
        // Cells beyond the last draggable one are never move targets. An adapter that is not a
        // DragAdapter is not reordered, and the image still follows the finger.
        if (target != INVALID_POSITION && target != dragPosition && adapter != null
                && target < adapter.getCount() - 1 && adapter instanceof DragAdapter) {
            // The listener reads the list before the move, so it is told first.
            if (dragGridMoveListener != null) {
                dragGridMoveListener.onItemMoved(dragPosition, target);
            }
            ((DragAdapter) adapter).moveItem(dragPosition, target);
            // From here on dragPosition is the dragged item's current index, not its starting one.
            dragPosition = target;
        }
    }

    /**
     * Ends the drag; a drop (finger lifted, not cancelled) is reported with the dragged item's
     * current position before the drag end.
     */
    private void endDrag(boolean drop) {
        if (!dragging) {
            return;
        }
        // State is cleared before the listener is called, so the listener sees the grid no longer
        // dragging and a nested endDrag returns at once.
        int position = dragPosition;
        dragging = false;
        dragPosition = INVALID_POSITION;
        removeDragImage();
        // With dragging cleared, every child becomes visible again, including the hidden source
        // cell.
        updateChildVisibility();
        LogUtils.logDebug(TAG, "endDrag() position=" + position + " drop=" + drop);
        if (dragGridMoveListener != null) {
            if (drop) {
                dragGridMoveListener.onDrop((int) lastRawX, (int) lastRawY, position);
            }
            dragGridMoveListener.onDragEnd();
        }
    }

    private void positionDragImage() {
        if (dragImage == null || overlayHost == null) {
            return;
        }
        overlayHost.getLocationOnScreen(location);
        // Example: root view at (0, 24), finger at (300, 500) and offset (50, 80) give left 250
        // and top 396 within the root.
        int left = (int) lastRawX - touchOffsetX - location[0];
        int top = (int) lastRawY - touchOffsetY - location[1];
        dragImage.setBounds(left, top, left + dragImage.getBitmap().getWidth(), top + dragImage.getBitmap().getHeight());
        overlayHost.invalidate();
    }

    private void removeDragImage() {
        if (dragImage != null && overlayHost != null) {
            overlayHost.getOverlay().remove(dragImage);
            overlayHost.invalidate();
        }
        dragImage = null;
        overlayHost = null;
    }

    /**
     * Keeps the cell under the dragged item hidden, whichever child view shows it after a relayout.
     */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        updateChildVisibility();
    }

    private void updateChildVisibility() {
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            // Child i shows adapter position first + i.
            boolean hidden = dragging && first + i == dragPosition;
            getChildAt(i).setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends as a cancel, so the floating image leaves the root view's overlay when the grid
        // goes away.
        endDrag(false);
        super.onDetachedFromWindow();
    }

    /**
     * Told of a drag's steps. onItemMoved comes before the adapter's list is reordered.
     */
    public interface DragGridMoveListener {
        void onDragStart();

        void onDragMove(int x, int y);

        void onDrop(int x, int y, int position);

        void onDragEnd();

        void onItemMoved(int oldPosition, int newPosition);
    }

    /**
     * An adapter that lets the grid move its items.
     */
    public interface DragAdapter {
        void moveItem(int from, int to);
    }
}
