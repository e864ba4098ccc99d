/*
 * Opening the camera waits on two things, a live preview surface and the CAMERA permission;
 * whichever of onResume, surfaceCreated or the permission result finds both met calls initCamera,
 * which opens the shared CameraManager and streams frames to onPreviewFrame. A frame that arrives
 * while no decode is running goes to a new worker thread. A miss clears the decoding flag so a
 * later frame is tried. A hit is posted to the main thread, where handleDecode latches finished so
 * no later frame can deliver a second result.
 */
package com.pelnotix.browser.action.zxing;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelnotix.browser.R;
import com.pelnotix.browser.action.zxing.camera.CameraManager;
import com.pelnotix.browser.action.zxing.view.ViewfinderPointCallback;
import com.pelnotix.browser.action.zxing.view.ViewfinderView;
import com.pelnotix.browser.util.LogUtils;
import com.pelnotix.browser.util.SystemHelper;
import com.pelnotix.browser.util.ToastUtil;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR scanner screen: shows the camera preview under the viewfinder, decodes preview frames on a
 * worker thread one at a time, and on the first code beeps (or vibrates when the ringer is off)
 * and finishes with RESULT_OK and the text in the extra "scan_result".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";
    /**
     * Request code matched in onRequestPermissionsResult; results for any other code are ignored
     * there.
     */
    private static final int REQUEST_CAMERA = 1;

    private ViewfinderView viewfinderView;
    private SurfaceView surfaceView;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; initCamera is only reached with this
     * true, because openDriver needs a ready holder for the preview.
     */
    private boolean hasSurface;
    /**
     * Limits the permission dialog to one request per activity instance; after that, a missing
     * permission makes initCamera return quietly.
     */
    private boolean permissionAsked;
    // True while a frame is being decoded; later frames are dropped until it is done.
    private volatile boolean decoding;
    /**
     * Latched true by the first result and never cleared; both onPreviewFrame and handleDecode
     * check it, so a second code found before the preview stops is dropped.
     */
    private volatile boolean finished;
    /**
     * Carries a hit from the decode thread back to the main thread, where handleDecode runs.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One reader serves every decode thread; the decoding flag keeps decodes from overlapping, and
     * decodeFrame resets the reader after each attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * Built once in onCreate: points the reader finds go to a ViewfinderPointCallback on the
     * viewfinder view, and byte-mode text is read as UTF-8.
     */
    private Map<DecodeHintType, Object> hints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        // The viewfinder asks the camera manager for its frame on every draw.
        CameraManager.init(getApplication());
        viewfinderView = findViewById(R.id.viewfinder_view);
        surfaceView = findViewById(R.id.preview_view);
        hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ViewfinderPointCallback(viewfinderView));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hasSurface = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceHolder holder = surfaceView.getHolder();
        // A surface that survived the pause won't trigger surfaceCreated again, so the camera is
        // reopened here; otherwise surfaceCreated opens it once the surface exists.
        if (hasSurface) {
            initCamera(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        CameraManager.get().closeDriver();
        // Without a surface, the callback added in onResume is still waiting; dropping it keeps a
        // surface made while paused from opening the camera.
        if (!hasSurface) {
            surfaceView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    private boolean hasCameraPermission() {
        // Before Android 6.0 the permission is granted at install time, so only newer versions
        // check at runtime.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void initCamera(SurfaceHolder holder) {
        if (!hasCameraPermission()) {
            if (!permissionAsked) {
                permissionAsked = true;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
            // Nothing is opened yet; onRequestPermissionsResult opens the camera after a grant if
            // the surface still exists.
            return;
        }
        try {
            CameraManager.get().openDriver(holder);
            CameraManager.get().startPreview(this);
        } catch (IOException | RuntimeException e) {
            LogUtils.logError(TAG, "open camera failed " + e);
            ToastUtil.showMessage("无法打开相机，请检查相机权限");
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            // An empty result array counts as a denial and closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (hasSurface) {
                    initCamera(surfaceView.getHolder());
                }
            } else {
                ToastUtil.showMessage("无法打开相机，请检查相机权限");
                finish();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Closing the camera is left to onPause.
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        final Point size = CameraManager.get().getPreviewSize();
        if (decoding || finished || data == null || size == null) {
            return;
        }
        // Set before the worker starts, so the next frame is dropped even if it arrives before the
        // worker runs.
        decoding = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Result result = decodeFrame(data, size.x, size.y);
                // A hit leaves decoding true, so no further frame is decoded while the result is
                // posted and handled.
                if (result != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleDecode(result);
                        }
                    });
                } else {
                    // Frames that arrived during this decode were dropped, not queued; the next
                    // incoming frame starts the new attempt.
                    decoding = false;
                }
            }
        }, "qr-decode").start();
    }

    /**
     * Only the framing area cut out by CameraManager is decoded, so a code outside the square on
     * screen is not found.
     */
    private Result decodeFrame(byte[] data, int width, int height) {
        LuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
        if (source == null) {
            return null;
        }
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            // No code in this frame; wait for the next one.
            return null;
        } finally {
            // Runs after hit and miss alike, so the next frame starts without state from this one.
            reader.reset();
        }
    }

    private void handleDecode(Result result) {
        // A posted result can arrive after the user has left or after an earlier result; both
        // cases are ignored.
        if (finished || isFinishing()) {
            return;
        }
        finished = true;
        // Stopping the preview also clears the frame callback, so no new decode starts.
        CameraManager.get().stopPreview();
        try {
            if (SystemHelper.getInstance().isRingerNormal()) {
                SystemHelper.getInstance().playBeep(200);
            } else {
                SystemHelper.getInstance().vibrate();
            }
        } catch (RuntimeException e) {
            // The result is returned even when the device can't beep or vibrate.
            LogUtils.logError(TAG, "beep failed " + e);
        }
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("scan_result", result.getText());
        data.putExtras(bundle);
        setResult(RESULT_OK, data);
        finish();
    }
}
