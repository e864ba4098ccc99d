package com.pelnotix.browser.action.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.pelnotix.browser.util.LogUtils;

import java.io.IOException;
import java.util.List;

/**
 * Owns the back camera for the QR scanner: opens it onto a preview surface in portrait, hands
 * preview frames to a callback, and knows the framing square on screen (drawn by ViewfinderView)
 * and the matching area of a preview frame (cut out for decoding).
 */
public final class CameraManager {
    private static final String TAG = "CameraManager";
    private static final int MIN_FRAME_SIZE = 240;
    private static final int MAX_FRAME_SIZE = 720;

    /**
     * One instance per process. The screen size is read once, at the first init, and never
     * updated.
     */
    private static CameraManager cameraManager;

    private final Point screenResolution;
    private Camera camera;
    private Point previewSize;
    private Rect framingRect;
    private Rect framingRectInPreview;
    private boolean previewing;

    /**
     * Must run before get() is used, e.g. in the scanner's onCreate.
     */
    public static void init(Context context) {
        // Later calls keep the first instance.
        if (cameraManager == null) {
            cameraManager = new CameraManager(context.getApplicationContext());
        }
    }

    /**
     * The instance made by init, or null before init.
     */
    public static CameraManager get() {
        return cameraManager;
    }

    private CameraManager(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Opens the camera onto the surface, rotated for portrait, with the preview size closest to the
     * screen. Throws IOException when the surface can't take the preview; RuntimeException when the
     * camera is unavailable.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        // Calling again while the camera is open does nothing.
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
            camera.setPreviewDisplay(holder);
            // Turns only the shown preview to portrait. Frame data stays landscape.
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size best = findPreviewSize(parameters.getSupportedPreviewSizes());
            // With no listed sizes, the camera keeps its default preview size.
            if (best != null) {
                parameters.setPreviewSize(best.width, best.height);
                camera.setParameters(parameters);
            }
            // Read back from the camera, so previewSize is the size actually in use.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewSize = new Point(size.width, size.height);
            // The preview area depends on the preview size, so it is recomputed after each open.
            framingRectInPreview = null;
            LogUtils.logDebug(TAG, "preview size " + previewSize.x + "x" + previewSize.y);
        }
    }

    public void closeDriver() {
        if (camera != null) {
            // The preview is stopped before release.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Starts the preview; every frame goes to the callback until stopPreview.
     */
    public void startPreview(Camera.PreviewCallback callback) {
        // The previewing flag keeps a second start from registering the callback again.
        if (camera != null && !previewing) {
            camera.setPreviewCallback(callback);
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    public Point getPreviewSize() {
        return previewSize;
    }

    /**
     * The centred square on screen, 5/8 of the screen width, where the code should be held.
     */
    public Rect getFramingRect() {
        if (framingRect == null) {
            if (screenResolution.x <= 0 || screenResolution.y <= 0) {
                return null;
            }
            // For example, on a 1080x1920 screen: 1080*5/8 = 675, which is within 240..720. That
            // gives left 202, top 622, and the square (202,622,877,1297).
            int size = screenResolution.x * 5 / 8;
            size = Math.max(MIN_FRAME_SIZE, Math.min(MAX_FRAME_SIZE, size));
            // On screens smaller than 240 pixels, the square shrinks to fit.
            size = Math.min(size, Math.min(screenResolution.x, screenResolution.y));
            int left = (screenResolution.x - size) / 2;
            int top = (screenResolution.y - size) / 2;
            framingRect = new Rect(left, top, left + size, top + size);
        }
        return framingRect;
    }

    /**
     * The framing square in preview coordinates. The preview is landscape and shown turned by 90
     * degrees, so screen x runs along preview y and screen y along preview x.
     */
    public Rect getFramingRectInPreview() {
        if (framingRectInPreview == null) {
            Rect frame = getFramingRect();
            if (frame == null || previewSize == null) {
                return null;
            }
            int pw = previewSize.x;
            int ph = previewSize.y;
            int sw = screenResolution.x;
            int sh = screenResolution.y;
            // For example, with preview 1920x1080, screen 1080x1920 and frame (202,622,877,1297),
            // the result is (622,203,1297,878). Screen right maps to preview top.
            Rect rect = new Rect(frame.top * pw / sh, (sw - frame.right) * ph / sw,
                    frame.bottom * pw / sh, (sw - frame.left) * ph / sw);
            // Clips the area to the frame bounds.
            rect.intersect(0, 0, pw, ph);
            framingRectInPreview = rect;
        }
        return framingRectInPreview;
    }

    /**
     * The luminance of the framing area of one NV21 preview frame, or null when it can't be cut.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        // An NV21 frame starts with a width*height luminance plane, so shorter data can't be cut.
        if (rect == null || rect.width() <= 0 || rect.height() <= 0 || data.length < width * height) {
            return null;
        }
        // The final false means the image is not mirrored.
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }

    private Camera.Size findPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        // The preview is landscape, so it is matched against the screen turned sideways.
        int targetW = Math.max(screenResolution.x, screenResolution.y);
        int targetH = Math.min(screenResolution.x, screenResolution.y);
        Camera.Size best = null;
        long bestDiff = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // For example, with target 1920x1080: 1920x1080 scores 0 and 1280x720 scores 1000. On
            // a tie, the first listed size wins.
            long diff = Math.abs(size.width - targetW) + Math.abs(size.height - targetH);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = size;
            }
        }
        return best;
    }
}
