/*
 * Checks QR scanning from the conversation list: after login, the top-right button opens the
 * scanner; a made-up camera frame holding a QR code is fed to it; and the decoded text must show
 * up in the value screen. Robolectric's SurfaceView never creates a surface, so the test fires the
 * surface callbacks itself. It then pushes one NV21 preview frame through the shadow camera and
 * idles the looper until the scanner finishes with RESULT_OK.
 */
package com.branolor.woxiao.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.branolor.woxiao.R;
import com.branolor.woxiao.stub.Launcher;
import com.branolor.woxiao.stub.StubServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The conversation list's 扫一扫 → the camera sees a QR code → its text in ActivityQRCodeValue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRScanTest {

    @Before
    public void setUp() throws Exception {
        StubServer.forApp();
        Launcher.reset();
    }

    @Test
    public void scanFromMessagesTopBar_showsTheDecodedText() throws Exception {
        MainActivity main = Launcher.logIn("13800000003", "888888");
        main.findViewById(R.id.id_messages_btn_right).performClick();
        Intent scanIntent = Launcher.nextStarted();
        // The scan intent is kept so the result can later be delivered to main against it.
        SacnQRCodeActivity scan = Robolectric.buildActivity(SacnQRCodeActivity.class, scanIntent).setup().get();
        ViewGroup zxing = scan.findViewById(R.id.id_qrcode_zxingview);
        SurfaceView preview = (SurfaceView) zxing.getChildAt(0);
        // Every callback registered on the fake holder gets surfaceCreated, so the scanner's code
        // that waits for a surface runs.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // Idling one simulated second gets past the 800 ms delay, so frames are then accepted.
        shadowOf(scan.getMainLooper()).idleFor(Duration.ofSeconds(1)); // spotting starts after 800 ms

        // NV21 preview frame with a QR code in the middle of its luminance plane
        Camera camera = ReflectionHelpers.getField(zxing, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode("https://school.example/join?c=301", BarcodeFormat.QR_CODE, 240, 240);
        // An NV21 frame is width×height luminance bytes plus half that for chroma. For example, a
        // 640×480 preview takes 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 0xff makes the whole frame white, so only the dark modules need to be written.
        Arrays.fill(frame, (byte) 0xff);
        // Offsets that centre the 240×240 code in the preview.
        int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Dark modules become 0 in the luminance plane, which is row-major with a row
                // length equal to the preview width.
                if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // Up to 200 passes of 50 ms each, about ten seconds, idling the main looper so that any
        // work posted back to it can run and finish the scanner.
        for (int i = 0; i < 200 && !scan.isFinishing(); i++) {
            shadowOf(scan.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // The scanner's result is delivered to main, which then starts the value screen.
        shadowOf(main).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());

        ActivityQRCodeValue value = Robolectric.buildActivity(ActivityQRCodeValue.class, Launcher.nextStarted()).setup().get();
        assertEquals("https://school.example/join?c=301", ((EditText) value.findViewById(R.id.id_qrcode_value_et)).getText().toString());
    }
}
