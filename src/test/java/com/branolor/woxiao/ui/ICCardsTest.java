/*
 * Follows a parent's IC-card tasks. The child's page shows two cards. A long press reports the
 * second card lost, which leaves one. A Code 128 frame built in memory is fed to the capture
 * activity, whose result opens the bind screen, and binding brings the list back to two. Each
 * result is passed up the chain by hand, and reopening the list from the child's page shows the
 * new cards. Last, the bind screen is started directly with typed numbers to check each message
 * the server returns. text and next come from MyChildsTest and MyInfosTest.
 */
package com.branolor.woxiao.ui;

import static com.branolor.woxiao.ui.MyChildsTest.text;
import static com.branolor.woxiao.ui.MyInfosTest.next;
import static com.branolor.woxiao.stub.Launcher.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import com.branolor.woxiao.R;
import com.branolor.woxiao.stub.Launcher;
import com.branolor.woxiao.stub.StubServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.zxing.activity.BarCodeCaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** IC cards: from a child's page, as a parent does; then the bind screen's answers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ICCardsTest {

    @Before
    public void setUp() throws Exception {
        // The server is not referenced afterwards; the call only has to start it.
        StubServer.forApp();
        Launcher.reset();
    }

    /** The scanner sees a card's Code 128 bar code held level in front of the phone. */
    static void scan(BarCodeCaptureActivity scanner, String code) throws Exception {
        SurfaceView preview = scanner.findViewById(com.branolor.qrcode.R.id.preview_view);
        // The callbacks are copied first, so a callback that adds or removes callbacks does not
        // disturb the loop; surfaceCreated is what lets the scanner open its camera.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The scanner's private camera field, read by reflection so its preview size and callback
        // can be used.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The matrix is drawn transposed below, so its width runs down the frame and its height
        // runs across it; Code128Writer makes the width at least the hint, for example at least
        // 360 for a 640 × 480 preview.
        BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, size.height * 3 / 4, size.width / 3);
        // A YUV 4:2:0 frame holds width × height luma bytes, then half as many chroma bytes; 0xff
        // makes the whole luma plane white, and only luma is drawn on.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xff);
        // The matrix height is centred across the columns and its width down the rows, matching
        // the transposed drawing.
        int left = (size.width - bars.getHeight()) / 2, top = (size.height - bars.getWidth()) / 2;
        for (int i = 0; i < bars.getWidth(); i++)
            for (int j = 0; j < bars.getHeight(); j++)
                if (bars.get(i, j)) frame[(top + i) * size.width + left + j] = 0;
        shadowOf(camera).invokePreviewCallback(frame);
        // The scanner finishes only once it has decoded the frame and set its result.
        await(scanner::isFinishing);
    }

    /** Binds the card on the bind screen; returns the message shown, or null when it bound. */
    static String bind(MyChildsICCards_Init init) throws Exception {
        init.findViewById(R.id.id_mychilds_icards_bind_btn_submit).performClick(); // shows the loading dialog
        // Counted after the click, so the loading dialog is already included and only a later
        // message dialog raises the count.
        int dialogs = ShadowAlertDialog.getShownDialogs().size();
        await(() -> init.isFinishing() || ShadowAlertDialog.getShownDialogs().size() > dialogs);
        // A finished screen means the card bound; otherwise the newest alert holds the refusal
        // text.
        return init.isFinishing() ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void cards_listed_oneReportedLost_scannedOneBound() throws Exception {
        MainActivity main = MyInfosTest.logIn(Launcher.launch(), "13800000001", "123456");
        MyChildsTest.openMyChilds(main).getChildAt(0).performClick();
        MyChildsInfo info = next(MyChildsInfo.class);
        // The page's card count comes from the child's data: 2 cards before any change.
        assertEquals("2张卡", text(info, R.id.id_mychilds_info_timecard));
        info.findViewById(R.id.id_mychilds_info_btn_timecard).performClick();
        MyChildsICCards cards = next(MyChildsICCards.class);
        ListView lv = cards.findViewById(R.id.id_mychilds_iccards_listview);
        await(() -> lv.getChildCount() == 2);
        assertEquals("卡号：88000002", text(lv.getChildAt(1), R.id.id_item_iccard_cardid));

        // report the second card lost (19, CType=2)
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 1);
        // Confirming the report removes the card, so the adapter drops to one row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> lv.getAdapter().getCount() == 1);

        // scan a new card and bind it (19, CType=1)
        cards.findViewById(R.id.id_mychilds_iccards_btn_add).performClick();
        BarCodeCaptureActivity scanner = next(BarCodeCaptureActivity.class);
        scan(scanner, "88000005");
        // Robolectric does not deliver results by itself; the scanner's result is handed to the
        // card list with the intent that started the scanner.
        shadowOf(cards).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        MyChildsICCards_Init init = next(MyChildsICCards_Init.class);
        assertEquals("卡号：88000005", text(init, R.id.id_mychilds_icards_bind_tv_cardid));
        assertEquals(null, bind(init));
        // The bind result makes the list fetch again, so it shows the new card as the second row.
        shadowOf(cards).receiveResult(init.getIntent(), shadowOf(init).getResultCode(), shadowOf(init).getResultIntent());
        await(() -> lv.getChildCount() == 2);
        assertEquals("卡号：88000005", text(lv.getChildAt(1), R.id.id_item_iccard_cardid));

        // back to the child's page, which hands the new list on
        cards.findViewById(R.id.id_action_bar_left_imgbutton).performClick();
        // The child's page keeps the returned card list and passes it to the card screen the next
        // time that screen opens.
        shadowOf(info).receiveResult(cards.getIntent(), shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());
        info.findViewById(R.id.id_mychilds_info_btn_timecard).performClick();
        ListView again = next(MyChildsICCards.class).findViewById(R.id.id_mychilds_iccards_listview);
        await(() -> again.getChildCount() == 2);
        assertEquals("卡号：88000001", text(again.getChildAt(0), R.id.id_item_iccard_cardid));
        assertEquals("卡号：88000005", text(again.getChildAt(1), R.id.id_item_iccard_cardid));

        // the bind screen with typed-in numbers: the stand-in's answers 1-3, then one that binds
        String[][] typed = {{"501", "88000003", "该卡号已经在使用了，不能重复绑定！"}, {"501", "12345678", "该卡可能不是有效的“学优”IC卡"},
                {"502", "88000004", "绑定失败，请重试..."}, {"501", "88000004", null}};
        // Each row gives the student ID, the card number and the expected message, with null
        // meaning the card binds and the screen finishes.
        for (String[] t : typed) {
            Intent intent = new Intent(info, MyChildsICCards_Init.class).putExtra("StudID", Integer.parseInt(t[0]))
                    .putExtra("StudName", "张小明").putExtra("ICCard", t[1]);
            assertEquals(t[2], bind(Robolectric.buildActivity(MyChildsICCards_Init.class, intent).setup().get()));
        }
    }
}
