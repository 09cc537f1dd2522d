/*
 * Drives a parent's own-account screens end to end under Robolectric against a server set up per
 * test: login, the info screen opened from the settings tab, an avatar upload, a password change
 * and a mobile change that ends in logout. Activities are never started for real; each helper
 * takes the intents the app starts from Launcher, in order, and builds the matching activity by
 * hand. Because of that, the helpers must be called in the order the app starts screens. Results
 * are handed back with receiveResult. The one test puts the password and mobile back at its end so
 * other tests can still log in with them.
 */
package com.branolor.woxiao.ui;

import static com.branolor.woxiao.stub.Launcher.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.stub.Launcher;
import com.branolor.woxiao.stub.StubServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import me.nereo.multi_image_selector.ClipImageActivity;
import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My info and account: from the settings tab, as a parent does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyInfosTest {
    /**
     * Created fresh in setUp; used for its base URL and for the verification code it last sent to
     * a number.
     */
    StubServer server;

    @Before
    public void setUp() throws Exception {
        // A new server is set up before Launcher is reset, for each test.
        server = StubServer.forApp();
        Launcher.reset();
    }


    static void waitForToast(String text) throws InterruptedException {
        // The equals call is made on the expected text, so a missing toast (null) just keeps the
        // wait going.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Starts the next activity of this type the app starts (others, e.g. a permission prompt, are passed by). */
    static <T extends Activity> T next(Class<T> type) throws InterruptedException {
        // Takes started intents in order and throws away the ones for other screens. At most six
        // are looked at, the first plus five more, before the assertion fails with the last one's
        // class name.
        Intent intent = Launcher.nextStarted();
        for (int i = 0; i < 5 && !type.getName().equals(intent.getComponent().getClassName()); i++) {
            intent = Launcher.nextStarted();
        }
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the activity's views exist and getIntent returns
        // the intent the app built.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Puts a photo of one colour in the gallery, picks it with the image selector, then crops it. */
    static void pickAndCrop(Activity owner, int colour) throws Exception {
        // A 300×200 bitmap of one colour. It is saved as JPEG at quality 95, so it comes back only
        // close to the colour, which is why callers compare with near.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(colour);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "photo_" + Integer.toHexString(colour) + ".jpg");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The row is inserted into the media store before the selector is built, so the photo is
        // already there when the selector's gallery loads.
        Uri uri = owner.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        try (OutputStream out = owner.getContentResolver().openOutputStream(uri)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The caller must already have clicked whatever starts the selector, or next fails.
        MultiImageSelectorActivity picker = next(MultiImageSelectorActivity.class);
        // The selector's grid is taken as the first child of its content view.
        GridView grid = (GridView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        grid.performItemClick(null, 1, 1); // cell 0 is the camera
        // The selector's result code and intent are passed to the owner by hand, because
        // activities built one by one are not linked.
        shadowOf(owner).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ClipImageActivity clip = next(ClipImageActivity.class);
        ArrayList<View> ok = new ArrayList<>();
        // The crop screen's confirm button is found by its label text, and the first match is
        // clicked.
        clip.getWindow().getDecorView().findViewsWithText(ok, "确定", View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        // The crop result goes back to the owner the same way, so the owner gets the cropped
        // image.
        shadowOf(owner).receiveResult(clip.getIntent(), shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
    }

    /**
     * The pixel at half the width and half the height; for the 300×200 photo that is (150, 100).
     */
    static int centre(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /**
     * Adds up the absolute red, green and blue differences and ignores alpha. For example,
     * Color.GREEN against a decoded (3, 250, 5) gives 3 + 5 + 5 = 13, which is under 40, so it
     * counts as near.
     */
    static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 40;
    }

    /**
     * Sets the text directly, with no key events. The id must name an EditText, or the cast
     * throws.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Logs in on the login screen; the screen finishes, as a login does (Robolectric leaves it alive otherwise). */
    static MainActivity logIn(Activity login, String mobile, String pwd) throws Exception {
        Launcher.type(login, mobile, pwd);
        // MainActivity must be the next screen started, with up to five other intents passed over.
        MainActivity main = next(MainActivity.class);
        // Destroyed by hand because Robolectric keeps it alive, and a later next call would
        // otherwise not start clean.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(login);
        return main;
    }

    static MyInfos openMyInfos(MainActivity main) throws Exception {
        main.findViewById(R.id.id_tab_settings).performClick();
        // The settings tab's fragment views only exist after the main looper runs, so the
        // user-info button is looked up after idling.
        shadowOf(main.getMainLooper()).idle();
        main.findViewById(R.id.id_btn_userinfo).performClick();
        return next(MyInfos.class);
    }

    /**
     * Types the new password twice, waits until the screen finishes, then checks that the latest
     * toast is "修改成功".
     */
    static void changePassword(MyInfos infos, String old, String pwd) throws Exception {
        infos.findViewById(R.id.id_myinfos_btn_password).performClick();
        ChangePasswordActivity cp = next(ChangePasswordActivity.class);
        type(cp, R.id.id_changepassword_et_old, old);
        type(cp, R.id.id_changepassword_et_new, pwd);
        type(cp, R.id.id_changepassword_et_new2, pwd);
        cp.findViewById(R.id.id_action_bar_btn_right).performClick();
        await(cp::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
    }

    /** Validates the account (a wrong password first, when given), changes the mobile; returns the login screen. */
    LoginActivity changeMobile(MyInfos infos, String wrong, String pwd, String mobile) throws Exception {
        // Only when wrong is non-null does this also check that a wrong password is rejected and
        // that a number already held by another parent gets no code.
        infos.findViewById(R.id.id_myinfos_btn_mobile).performClick();
        ValidateAccountActivity va = next(ValidateAccountActivity.class);
        if (wrong != null) {
            type(va, R.id.id_vaccount_txt_pwd, wrong);
            va.findViewById(R.id.id_vaccount_btn_validate).performClick();
            waitForToast("账号或密码不正确");
        }
        type(va, R.id.id_vaccount_txt_pwd, pwd);
        va.findViewById(R.id.id_vaccount_btn_validate).performClick();
        // The validate screen's next start is taken to be the change-mobile screen, with no class
        // check. The controller is kept so the screen can be destroyed at the end.
        ActivityController<ChangeMobileActivity> c = Robolectric.buildActivity(ChangeMobileActivity.class, Launcher.nextStarted()).setup();
        ChangeMobileActivity cm = c.get();
        if (wrong != null) { // another parent's number gets no code; the button can be tapped again
            type(cm, R.id.id_changemobile_txt_mobile, "13800000002");
            type(cm, R.id.id_changemobile_txt_mobile2, "13800000002");
            cm.findViewById(R.id.id_changemobile_btn_vcode).performClick();
            waitForToast("获取验证码失败，请重试...");
            assertTrue(cm.findViewById(R.id.id_changemobile_btn_vcode).isEnabled());
        }
        type(cm, R.id.id_changemobile_txt_mobile, mobile);
        type(cm, R.id.id_changemobile_txt_mobile2, mobile);
        cm.findViewById(R.id.id_changemobile_btn_vcode).performClick();
        waitForToast("验证码已发送到您手机上，请注意查收短信内容...");
        // Types the code the server records as sent to this mobile, so no real SMS is needed.
        type(cm, R.id.id_changemobile_txt_vcode, server.lastCode(mobile));
        assertTrue(cm.findViewById(R.id.id_changemobile_btn_submit).isShown());
        cm.findViewById(R.id.id_changemobile_btn_submit).performClick();
        // Submitting shows a confirmation dialog. The test waits for it to show and then presses
        // the positive button.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the logout work that was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        c.destroy(); // ends its code countdown
        // After the logout the stored session key is the empty string, not null.
        assertEquals("", MyApp.getInstance().getMySharedPreference().getSessionKey());
        return next(LoginActivity.class);
    }

    @Test
    public void myInfo_avatarUploaded_passwordChanged_mobileChangedEndsInLogin() throws Exception {
        // Launcher.launch gives the login screen, and logging in with the original password opens
        // main.
        MainActivity main = logIn(Launcher.launch(), "13800000001", "123456");
        MyInfos infos = openMyInfos(main);
        assertEquals("张妈妈", ((TextView) infos.findViewById(R.id.id_myinfos_tv_name)).getText().toString());
        assertEquals("13800000001", ((TextView) infos.findViewById(R.id.id_myinfos_tv_mobile)).getText().toString());

        // avatar: a green photo, cropped, uploaded (PutImage 1); settings shows it on result 99
        infos.findViewById(R.id.id_myinfos_icon).performClick();
        pickAndCrop(infos, Color.GREEN);
        // The trimmed session key goes into the image URL's query.
        String key = MyApp.getInstance().getMySharedPreference().getSessionKey().trim();
        // The avatar is read back from the server's GetImage endpoint, so the check proves the
        // upload reached the server.
        URL icon = new URL(server.baseUrl() + "Woxiao_WebService/GetImage?CommandID=1&Session_Key=" + key + "&Target_ID=0_1001");
        // Polls until the fetched image decodes and its centre is near green. Any exception, such
        // as the image not being there yet, counts as not yet.
        await(() -> {
            try (InputStream in = icon.openStream()) {
                Bitmap b = BitmapFactory.decodeStream(in);
                return b != null && near(centre(b), Color.GREEN);
            } catch (Exception e) {
                return false;
            }
        });
        // MyInfos sets result code 99. The main screen gets it by hand, and its settings icon then
        // shows the new avatar.
        assertEquals(99, shadowOf(infos).getResultCode());
        shadowOf(main).receiveResult(infos.getIntent(), 99, null);
        ImageView settingsIcon = main.findViewById(R.id.id_fragment_settings_icon);
        assertTrue(near(centre(((BitmapDrawable) settingsIcon.getDrawable()).getBitmap()), Color.GREEN));

        // the password, then the mobile: the old password no longer validates; a logout ends it
        changePassword(infos, "123456", "123457");
        LoginActivity login = changeMobile(infos, "123456", "123457", "13800000011");
        // Destroyed because the logout started a new task; this keeps the main screen from being
        // reused.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main); // gone with the logout's new task
        // The password from before the change is now rejected on the new number.
        Launcher.type(login, "13800000011", "123456");
        waitForToast("登入失败，手机或密码有错!");
        // Logs in again with the new number and password, then reopens the info screen.
        infos = openMyInfos(logIn(login, "13800000011", "123457"));
        assertEquals("13800000011", ((TextView) infos.findViewById(R.id.id_myinfos_tv_mobile)).getText().toString());
        // both back, for the other tests
        changePassword(infos, "123457", "123456");
        // wrong is null, so the rejection and taken-number steps are skipped when changing back.
        changeMobile(infos, null, "123456", "13800000001");
    }
}
