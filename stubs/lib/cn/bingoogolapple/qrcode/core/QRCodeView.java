/*
 * A camera preview with a scan rectangle that keeps at most one frame in decoding at a time. Each
 * preview callback is one-shot and is re-armed on the UI thread only after a failed decode. The
 * spotting flag and a null camera drop any result that arrives after stopCamera.
 */
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the BGAQRCode-Android library's QRCodeView (cn.bingoogolapple.qrcode.core):
 * camera preview (android.hardware.Camera on a SurfaceView) with a scan rectangle. Once spotting
 * starts, preview frames go one at a time to processData on a background thread until one decodes;
 * the text then goes to Delegate.onScanQRCodeSuccess on the UI thread.
 */
public abstract class QRCodeView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onScanQRCodeOpenCameraError();
    }

    private final SurfaceView preview;
    private final View scanRect;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private Camera camera;
    private boolean hasSurface;
    private boolean spotting;
    private Delegate delegate;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        addView(preview);
        scanRect = new ScanRectView(context);
        scanRect.setVisibility(GONE);
        addView(scanRect);
    }

    /** Decodes one NV21 preview frame; returns the text or null. */
    protected abstract String processData(byte[] data, int width, int height);

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void startCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90);
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            if (delegate != null) {
                delegate.onScanQRCodeOpenCameraError();
            }
            return;
        }
        if (hasSurface) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            if (delegate != null) {
                delegate.onScanQRCodeOpenCameraError();
            }
            return;
        }
        if (spotting) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    public void showScanRect() {
        scanRect.setVisibility(VISIBLE);
    }

    public void startSpotDelay(int delay) {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                spotting = true;
                if (camera != null) {
                    camera.setOneShotPreviewCallback(QRCodeView.this);
                }
            }
        }, delay);
    }

    public void stopCamera() {
        spotting = false;
        uiHandler.removeCallbacksAndMessages(null);
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void onDestroy() {
        stopCamera();
        delegate = null;
        if (decodeThread != null) {
            decodeThread.quit();
            decodeThread = null;
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        final Camera.Size size = camera.getParameters().getPreviewSize();
        if (decodeThread == null) {
            decodeThread = new HandlerThread("qrcode-decode");
            decodeThread.start();
            decodeHandler = new Handler(decodeThread.getLooper());
        }
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final String text = processData(data, size.width, size.height);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!spotting || QRCodeView.this.camera == null) {
                            return;
                        }
                        if (text != null) {
                            spotting = false;
                            if (delegate != null) {
                                delegate.onScanQRCodeSuccess(text);
                            }
                        } else {
                            QRCodeView.this.camera.setOneShotPreviewCallback(QRCodeView.this);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /** The scan rectangle: a white square frame in the middle, dimmed outside. */
    private static class ScanRectView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ScanRectView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int side = Math.min(getWidth(), getHeight()) * 2 / 3;
            int left = (getWidth() - side) / 2;
            int top = (getHeight() - side) / 2;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x60000000);
            canvas.drawRect(0, 0, getWidth(), top, paint);
            canvas.drawRect(0, top + side, getWidth(), getHeight(), paint);
            canvas.drawRect(0, top, left, top + side, paint);
            canvas.drawRect(left + side, top, getWidth(), top + side, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.WHITE);
            canvas.drawRect(left, top, left + side, top + side, paint);
        }
    }
}
