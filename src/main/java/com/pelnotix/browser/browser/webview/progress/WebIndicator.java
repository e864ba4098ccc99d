package com.pelnotix.browser.browser.webview.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.pelnotix.browser.R;
import com.pelnotix.browser.util.ViewUtils;

/**
 * The thin bar at the top of a page that shows how far the page has loaded (0 to 100).
 */
public class WebIndicator extends View {
    private final Paint paint = new Paint();
    private int progress;

    public WebIndicator(Context context) {
        super(context);
        paint.setColor(ViewUtils.getColor(R.color.app_style_blue));
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Back to empty for a new load; visibility is left as it is.
     */
    public void reset() {
        progress = 0;
        invalidate();
    }

    public void show() {
        setVisibility(View.VISIBLE);
        invalidate();
    }

    /**
     * Values are kept within 0..100; setting one makes the bar visible.
     */
    public void setProgress(int newProgress) {
        // Clamped, e.g. 120 shows as 100 and -5 as 0.
        progress = Math.max(0, Math.min(100, newProgress));
        setVisibility(View.VISIBLE);
        invalidate();
    }

    /**
     * Hides the bar and empties it for the next load.
     */
    public void hide() {
        setVisibility(View.GONE);
        // Not redrawn, since the view is gone; the next load starts drawing from zero.
        progress = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Multiplied before dividing to keep integer precision, e.g. 720 px at 45 gives 324 px.
        int width = getWidth() * progress / 100;
        if (width > 0) {
            canvas.drawRect(0, 0, width, getHeight(), paint);
        }
    }
}
