/*
 * Runs a one-frame-at-a-time loop: requestPreviewFrame asks the camera for a single preview frame,
 * and onPreviewFrame passes its bytes to a decode HandlerThread. The result returns to the
 * main-thread handler, which either finishes with the text or asks for the next frame, so at most
 * one frame is awaiting decode or being decoded. The camera, decode thread and sound pool are
 * created in onResume and released in onPause. hasSurface, kept by the SurfaceHolder callbacks,
 * decides whether the camera opens at once or when the surface appears.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.branolor.qrcode.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.List;

/**
 * 条码扫描：相机预览加取景框，用 ZXing 解码预览帧（一维码如 Code 128，以及二维码）。
 * 解码成功后响一声，返回 RESULT_OK，extra "result" 为解码文本；返回按钮不带结果退出。
 */
public class BarCodeCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private Camera camera;
    /**
     * True between surfaceCreated and surfaceDestroyed; it lets onResume open the camera directly
     * when the surface survived a pause.
     */
    private boolean hasSurface;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private SoundPool soundPool;
    private int beepId;
    /**
     * Used only on the decode thread, and reset after every attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    // 主线程：接收解码线程的结果
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A success plays the beep, returns the text and finishes; a failure only re-arms the
            // one-shot callback, so the next frame gets decoded.
            if (msg.what == R.id.decode_succeeded) {
                soundPool.play(beepId, 1f, 1f, 1, 0, 1f);
                Intent data = new Intent();
                data.putExtra("result", (String) msg.obj);
                setResult(RESULT_OK, data);
                finish();
            } else if (msg.what == R.id.decode_failed) {
                requestPreviewFrame();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is fixed because initCamera always rotates the preview by 90 degrees.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_barcode_capture);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        beepId = soundPool.load(this, R.raw.beep, 1);

        // A new thread is made on every resume, since onPause makes the previous looper quit;
        // decoding here keeps the main thread free.
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == R.id.decode) {
                    String text = decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                    // The decoded text, or null, travels as obj, and what tells the main handler
                    // which case it is.
                    handler.obtainMessage(text != null ? R.id.decode_succeeded : R.id.decode_failed, text).sendToTarget();
                } else if (msg.what == R.id.quit) {
                    // Quit arrives as a message, so decodes queued ahead of it still run before
                    // the thread ends.
                    Looper.myLooper().quit();
                }
            }
        };

        SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        // If the surface still exists from before the pause, no surfaceCreated will come, so the
        // camera is opened here; otherwise surfaceCreated opens it.
        if (hasSurface) {
            initCamera(holder);
        } else {
            holder.addCallback(this);
            // The push-buffers type is needed for camera preview on old Android versions and
            // ignored on newer ones.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The preview callback is cleared before release so no frame is delivered to a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // The decode thread is told to quit through its own queue, and the two removeMessages
        // calls drop results already waiting on the main thread, so a pending success cannot
        // finish the activity after the pause.
        decodeHandler.obtainMessage(R.id.quit).sendToTarget();
        handler.removeMessages(R.id.decode_succeeded);
        handler.removeMessages(R.id.decode_failed);
        soundPool.release();
        // Without a surface, the callback added in onResume is still registered; removing it lets
        // the next onResume add it again.
        if (!hasSurface) {
            ((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
        }
        super.onPause();
    }

    private void initCamera(SurfaceHolder holder) {
        try {
            // Camera.open() returns null when there is no back-facing camera; the next call then
            // throws inside the try and takes the failure path.
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only when the camera lists it; otherwise the parameters are
            // not written back.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            // 没有相机或相机被占用
            if (camera != null) {
                camera.release();
                camera = null;
            }
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The first frame is requested only after the preview has started; the failure path
        // returns before reaching this.
        requestPreviewFrame();
    }

    private void requestPreviewFrame() {
        if (camera != null) {
            // A one-shot callback delivers one frame and then unregisters, which is why every
            // failed decode must ask again.
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        decodeHandler.obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
    }

    /**
     * 解码一帧（NV21，只用亮度部分）。竖屏时相机画面是横的，横放的条码在帧里是竖的，所以再转 90 度试一次。
     */
    private String decode(byte[] data, int width, int height) {
        // The first attempt uses the whole frame as delivered, with no crop to the viewfinder box.
        Result result = decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
        if (result == null) {
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Rotates the luminance plane 90 degrees clockwise: pixel (x, y) moves to row
                    // x, column height-1-y. For a 4 by 2 frame, (0, 0) lands at index 1 and (3, 1)
                    // at index 6.
                    rotated[x * height + height - y - 1] = data[x + y * width];
                }
            }
            result = decode(new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false));
        }
        return result == null ? null : result.getText();
    }

    private Result decode(PlanarYUVLuminanceSource source) {
        try {
            // reset in finally clears the reader's state after every attempt, whether it found a
            // code or not.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // Any ReaderException, such as no code being found, counts as a miss and returns null.
            return null;
        } finally {
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard keeps the camera from being opened a second time when onResume already opened
        // it.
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
        // Only the flag changes; the camera itself is released in onPause.
        hasSurface = false;
    }
}
