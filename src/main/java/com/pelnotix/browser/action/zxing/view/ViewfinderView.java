/*
 * Draws the scanning overlay over the camera preview. It paints a tinted mask around the framing
 * rectangle from CameraManager, green corner marks, a moving scan line, a hint text and the
 * candidate points found while decoding. Points arrive through addPossibleResultPoint into one
 * set. Each onDraw swaps that set out, draws its points large, and draws the set from the previous
 * draw small and faded. While resultBitmap is null, every draw schedules another redraw of just
 * the frame area after ANIMATION_DELAY, which is what moves the scan line. clearResultBitmap puts
 * the view back into that state.
 */
package com.pelnotix.browser.action.zxing.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.pelnotix.browser.R;
import com.pelnotix.browser.action.zxing.camera.CameraManager;

import java.util.Collection;
import java.util.HashSet;

public final class ViewfinderView extends View {
    //刷新界面的时间
    private static final long ANIMATION_DELAY = 10L;
    /**
     * Full alpha on the 0 to 255 scale; OPAQUE / 2 gives 127 for the fainter previous points.
     */
    private static final int OPAQUE = 0xFF;
    /**
     * Static, so every instance shares the value written by the most recent constructor.
     */
    private static float density;
    /**
     * Thickness of each corner bar in raw pixels, not scaled by density as cornerLength is.
     */
    private static final int CORNER_WIDTH = 10;
    private int cornerLength;

    /**
     * Vertical position of the scan line in canvas pixels; set to frame.top on the first draw and
     * moved 5 px per draw.
     */
    private int scanLineY;
    private Paint paint;
    private Bitmap resultBitmap;
    private final int maskColor;
    private final int resultColor;
    private final int pointColor;
    /**
     * Points collected since the last draw; onDraw replaces this set with a new one rather than
     * clearing it.
     */
    private Collection<ResultPoint> possibleResultPoints;
    /**
     * Points drawn large on the previous draw, drawn again small and faded on the next one; null
     * when that draw had none.
     */
    private Collection<ResultPoint> lastPossibleResults;


    /**
     * 重写构造函数
     */
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 初始化变量
        density = context.getResources().getDisplayMetrics().density;

        // 20 dp converted to pixels; at density 3.0 this is 60 px, while the bars stay 10 px
        // thick.
        cornerLength = (int) (20f * density);

        paint = new Paint();//画笔
        //获取mask,result,point的颜色
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);
        pointColor = resources.getColor(R.color.possible_result_points);

        possibleResultPoints = new HashSet<ResultPoint>(5);
    }

    /**
     * 清楚resultBitmap
     */
    public void clearResultBitmap() {
        resultBitmap = null;
        // invalidate leads to onDraw, whose null-bitmap branch starts the delayed redraw loop
        // again.
        invalidate();
    }

    /**
     * @param point 特征点
     */
    public void addPossibleResultPoint(ResultPoint point) {
        // No redraw is requested here; the point appears on the next scheduled onDraw. The HashSet
        // keeps one copy of points that ResultPoint.equals treats as equal.
        possibleResultPoints.add(point);
    }

    /**
     * 绘制取景框以外的屏幕
     * 绘制取景框边缘的四个边角
     * 绘制取景框中的扫描线
     * 显示绿色的激光扫描条幅(模拟激光扫描)
     */
    boolean initialized = false;

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = CameraManager.get().getFramingRect();
        // Without a framing rectangle nothing is drawn and no further redraw is scheduled from
        // this method.
        if (frame == null) {
            return;
        }

        // The scan line starts at the top of the first frame seen; a later change to the frame's
        // top does not reset it.
        if (!initialized) {
            initialized = true;
            scanLineY = frame.top;
            frameBottom = frame.bottom;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        paint.setColor(resultBitmap != null ? resultColor : maskColor);// 如果有二维码结果的Bitmap，则画result颜色，否则画mask颜色
        // These four rectangles cover everything outside the frame: above, left, right and below.
        // The +1 offsets leave the frame's right and bottom edges unmasked, so for a frame with
        // bottom 400 the lower mask starts at row 401.
        canvas.drawRect(0, 0, width, frame.top, paint);// 在frame的上、左、右、下画出阴影部分
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        // A result bitmap replaces the animation and is drawn at the frame's top-left. This branch
        // posts no redraw, so the scan loop stops.
        if (resultBitmap != null) {
            paint.setAlpha(OPAQUE);// 画Bitmap
            canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);

        } else {
            paint.setColor(Color.GREEN);// 画取景框边角
            // Each corner gets two bars flush with the frame's edges: one cornerLength wide and
            // CORNER_WIDTH tall, the other CORNER_WIDTH wide and cornerLength tall. These four are
            // the top corners and the next four the bottom ones.
            canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + CORNER_WIDTH, paint);
            canvas.drawRect(frame.left, frame.top, frame.left + CORNER_WIDTH, frame.top + cornerLength, paint);
            canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + CORNER_WIDTH, paint);
            canvas.drawRect(frame.right - CORNER_WIDTH, frame.top, frame.right, frame.top + cornerLength, paint);

            canvas.drawRect(frame.left, frame.bottom - CORNER_WIDTH, frame.left + cornerLength, frame.bottom, paint);
            canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left + CORNER_WIDTH, frame.bottom, paint);
            canvas.drawRect(frame.right - cornerLength, frame.bottom - CORNER_WIDTH, frame.right, frame.bottom, paint);
            canvas.drawRect(frame.right - CORNER_WIDTH, frame.bottom - cornerLength, frame.right, frame.bottom, paint);


            // Example: with frame top 100 and bottom 400, the drawn line goes 105, 110 and so on
            // to 395. The next step gives 400, which meets the bound and wraps to 100.
            scanLineY += 5;// 移动扫描线的位置
            if (scanLineY >= frame.bottom) {
                scanLineY = frame.top;
            }

            // A band 6 px tall centered on scanLineY, inset 5 px from each side of the frame.
            canvas.drawRect(frame.left + 5, scanLineY - 3, frame.right - 5, scanLineY + 3, paint);

            //绘制扫描线下面的文字
            paint.setTextSize(14.0f * density);
            paint.setAlpha(64);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.WHITE);
            // Centered on the canvas width, 30 dp below the frame's bottom edge.
            canvas.drawText(getResources().getString(R.string.scan_text), width / 2,
                    frame.bottom + 30.0f * density, paint);

            // The fields are copied into locals first; possibleResultPoints then gets a new set,
            // so points added after this draw are shown on the next one.
            Collection<ResultPoint> currentPossible = possibleResultPoints;
            Collection<ResultPoint> currentLast = lastPossibleResults;
            if (currentPossible.isEmpty()) {
                lastPossibleResults = null;
            } else {
                possibleResultPoints = new HashSet<ResultPoint>(5);
                lastPossibleResults = currentPossible;
                paint.setAlpha(OPAQUE);
                paint.setColor(pointColor);
                for (ResultPoint point : currentPossible) {
                    // Point coordinates are relative to the frame, so each is offset by the
                    // frame's left and top.
                    canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 6.0f, paint);
                }
            }
            // currentLast is the set that the previous draw swapped out.
            if (currentLast != null) {
                paint.setAlpha(OPAQUE / 2);
                paint.setColor(pointColor);
                for (ResultPoint point : currentLast) {
                    canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 3.0f, paint);
                }
            }

            // Request another update at the animation interval, but only
            // repaint the laser line,
            // not the entire viewfinder mask.
            postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
        }
    }

    private int frameBottom;
}
