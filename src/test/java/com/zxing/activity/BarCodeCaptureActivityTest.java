/*
 * Runs BarCodeCaptureActivity under Robolectric. One test paints a Code 128 barcode into a fake
 * NV21 frame, delivers it through the shadow camera's preview callback, and expects an OK result
 * carrying the decoded text. The other test presses the back button and expects a canceled finish.
 */
package com.zxing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.branolor.qrcode.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BarCodeCaptureActivityTest {

    @Test
    public void decodesCode128PreviewFrameAndReturnsItAsResult() throws Exception {
        BarCodeCaptureActivity activity = Robolectric.buildActivity(BarCodeCaptureActivity.class).setup().get();
        SurfaceView preview = activity.findViewById(R.id.preview_view);
        // The loop walks a copy so that a callback changing the holder's list does not disturb it.
        // The fake holder does not announce a surface on its own, so the test reports it by hand.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(preview.getHolder());
        }
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        // NV21 frame of a card held level in front of the portrait phone: in the landscape sensor
        // image the bars run across, so the code reads from top to bottom.
        BitMatrix code = new Code128Writer().encode("2024091700", BarcodeFormat.CODE_128, size.height * 3 / 4, size.width / 3);
        // An NV21 frame is a full Y plane of width*height bytes followed by half as many
        // interleaved chroma bytes. Only the Y plane is drawn on.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xff);
        // The bars are laid rotated and centred: code column i becomes frame row top+i, and code
        // row j becomes frame column left+j. For example, a 640x480 preview gives a code 360 wide
        // and 213 high, with left 213 and top 60.
        int left = (size.width - code.getHeight()) / 2;
        int top = (size.height - code.getWidth()) / 2;
        for (int i = 0; i < code.getWidth(); i++) {
            for (int j = 0; j < code.getHeight(); j++) {
                if (code.get(i, j)) {
                    frame[(top + i) * size.width + left + j] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // Polls for up to 500 rounds of 10 ms each, idling the main looper so that results posted
        // from a decoding thread get to run.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("2024091700", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void backButtonReturnsWithoutResult() {
        BarCodeCaptureActivity activity = Robolectric.buildActivity(BarCodeCaptureActivity.class).setup().get();
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
