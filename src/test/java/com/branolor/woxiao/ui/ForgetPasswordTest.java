/*
 * Tests the forgot-password flow from the login screen. The mobile number typed at login is
 * carried to the reset screen. An unregistered number is rejected by a toast. A registered one
 * gets a code, which the test reads back from the StubServer. After the new password is submitted,
 * the login screen is restarted with the FORGETPASSWORD action and logs in to the main screen as
 * user 1002. The finally block sets the old password again through direct HTTP calls, so other
 * tests can still log in with abc123.
 */
package com.branolor.woxiao.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.stub.Launcher;
import com.branolor.woxiao.stub.StubServer;
import com.branolor.woxiao.util.MD5Util;

import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Forgot password: from the login screen, as a parent does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForgetPasswordTest {
    StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.forApp();
        Launcher.reset();
    }

    static void waitToast(String text) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about 10 seconds, idling the main looper each
        // round so posted toasts are shown; if nothing matches, the assertion reports the last
        // toast.
        for (int i = 0; i < 200 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void codeChecked_newPasswordSet_thenLoggedInWithIt() throws Exception {
        Activity login = Launcher.launch();
        ((EditText) login.findViewById(R.id.et_username)).setText("13800009999");
        login.findViewById(R.id.id_btn_forget_pwd).performClick();
        // The reset screen is built from the intent that the login screen started.
        Forget_Password forget = Robolectric.buildActivity(Forget_Password.class, Launcher.nextStarted()).setup().get();
        EditText mobile = forget.findViewById(R.id.id_forgetpwd_et_mobile);
        assertEquals("13800009999", mobile.getText().toString());
        forget.findViewById(R.id.id_forgetpwd_btn_vcode).performClick();
        // This number has no account on the server, so the code request is refused.
        waitToast("手机号未注册学优账号");

        mobile.setText("13800000002");
        forget.findViewById(R.id.id_forgetpwd_btn_vcode).performClick();
        waitToast("验证码已发送到您手机上，请注意查收短信内容...");
        ((EditText) forget.findViewById(R.id.id_forgetpwd_et_vcode)).setText(server.lastCode("13800000002"));
        assertEquals(View.VISIBLE, forget.findViewById(R.id.id_forgetpwd_layout_pwd).getVisibility());
        ((EditText) forget.findViewById(R.id.id_forgetpwd_et_pwd1)).setText("new789");
        ((EditText) forget.findViewById(R.id.id_forgetpwd_et_pwd2)).setText("new789");
        // The size of the server's received(1) list before the submit is the index of the first
        // entry recorded after it.
        int resets = server.received(1).size();
        try {
            forget.findViewById(R.id.id_forgetpwd_btn_submite).performClick();
            Intent again = Launcher.nextStarted();
            assertEquals("FORGETPASSWORD", again.getAction());
            // Building the login screen with this intent makes it log in by itself with the new
            // password and start the main screen.
            Robolectric.buildActivity(LoginActivity.class, again).setup();
            Intent main = Launcher.nextStarted();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            assertEquals(1002, MyApp.getInstance().getMySharedPreference().getUserID());
            // Status 0 on the first entry after the submit is taken as a successful login with
            // new789.
            assertEquals(0, server.received(1).get(resets).get("status")); // logged in with new789
        } finally { // back to the seed's password, for the other tests
            String base = server.baseUrl() + "Woxiao_WebService/VerifyCode?TargetType=0&Mobile=13800000002&CommandID=";
            // Command 1 is sent without a key; the reply carries the keyID needed by command 2.
            String reply = new String(new URL(base + 1).openStream().readAllBytes());
            // The regex keeps only the quoted keyID value; .* does not cross line breaks, and if
            // nothing matches, replaceAll returns the whole reply unchanged.
            String key = reply.replaceAll(".*\"keyID\":\"([^\"]+)\".*", "$1");
            // Command 2 sends the key, the last code and the MD5 of abc123, which sets the seed
            // password back.
            new URL(base + 2 + "&KeyID=" + key + "&VCode=" + server.lastCode("13800000002") + "&PWD=" + MD5Util.stringToMD5("abc123")).openStream().close();
        }
    }
}
