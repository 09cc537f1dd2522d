/*
 * Drives the real app under Robolectric against a StubServer, using Launcher helpers that start
 * the app, log in, type credentials and wait. The tests cover first launch to the login screen,
 * relaunch with a stored session, both login failures, and the main screen's tabs and unread
 * badge. Each test gets a new stub server and a reset Launcher in setUp. Asynchronous results are
 * polled: the loops here idle the main looper every 50 ms for up to 200 tries.
 */
package com.branolor.woxiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.branolor.woxiao.db.DBHelper;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.module.MyServerHandler;
import com.branolor.woxiao.stub.Launcher;
import com.branolor.woxiao.stub.StubServer;
import com.branolor.woxiao.ui.LoginActivity;
import com.branolor.woxiao.ui.MainActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Start, login, main screen: from the launcher, as a parent does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    /**
     * Created fresh for each test in setUp; tests use it to push chats and to count received
     * requests.
     */
    StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.forApp();
        Launcher.reset();
    }

    @Test
    public void start_withoutSession_endsOnLogin_withDbAndFolders() throws Exception {
        Activity shown = Launcher.launch();
        assertTrue(shown instanceof LoginActivity);
        MyApp app = MyApp.getInstance();
        // The table is looked up by name in sqlite_master, so the count is 1 only if the first
        // launch created Chat_List.
        Cursor tables = DBHelper.getInstance(app).getReadableDatabase().rawQuery("select name from sqlite_master where name='Chat_List'", null);
        assertEquals(1, tables.getCount());
        tables.close();
        // Both icon folders must exist as directories after the first launch, before anyone logs
        // in.
        assertTrue(new File(app.getMySharedPreference().getAppIconPath()).isDirectory());
        assertTrue(new File(app.getMySharedPreference().getAppStudIconPath()).isDirectory());
    }

    @Test
    public void relaunch_withTheSavedSession_logsBackIn_andATeachersChatArrives() throws Exception {
        Launcher.logIn("13800000002", "abc123");
        Launcher.reset(); // the app ends as the phone ends it; its settings and database stay
        Launcher.launch(); // the splash opens the main screen (and its permission prompt)
        server.sendChat(2002, 1002, "明天交作业", null);
        WoXiaoDbHelper db = WoXiaoDbHelper.getInstance(MyApp.getInstance());
        // The stored count is polled rather than checked once, because the chat reaches the
        // database asynchronously after sendChat.
        Launcher.await("the chat stored", () -> db.getChat_History_Count(1002, 2002, 1) == 1);
    }

    @Test
    public void login_emptyPassword_hintsWithoutConnecting_wrongPassword_fails() throws Exception {
        Activity login = Launcher.launch();
        // The server's received(1) entries are counted before typing, so the later check compares
        // against this baseline rather than zero.
        int logins = server.received(1).size();
        Launcher.type(login, "13800000002", "");
        // The empty-password toast is checked at once, with no waiting.
        assertEquals(login.getString(R.string.login_password_hint), ShadowToast.getTextOfLatestToast());
        Launcher.type(login, "13800000002", "wrong");
        // Idles the main looper and sleeps 50 ms per try until the failure toast appears or 200
        // tries pass.
        for (int i = 0; i < 200 && !"登入失败，手机或密码有错!".equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(login.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("登入失败，手机或密码有错!", ShadowToast.getTextOfLatestToast());
        assertEquals(logins + 1, server.received(1).size()); // only the second try reached the server
        // No activity was started, so the user stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void login_opensMain_whoseTabsSwitch_andShowTheUnreadCount() throws Exception {
        MainActivity main = Launcher.logIn("13800000003", "888888");
        MySharedPreference sp = MyApp.getInstance().getMySharedPreference();
        assertEquals(1003, sp.getUserID());
        // Only the trimmed length of the session key is checked, not its value.
        assertEquals(36, sp.getSessionKey().trim().length());
        assertSame(MyApp.getInstance(), MyServerHandler.self.ctx); // made on the login screen, it keeps no screen

        // Each tab click is followed by idling the main looper so the switch completes before
        // isShown is checked.
        main.findViewById(R.id.id_tab_contacts).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.id_contacts_listview).isShown());
        assertTrue(!main.findViewById(R.id.id_messages_listview).isShown());
        main.findViewById(R.id.id_tab_settings).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.id_fragment_settings_tv_name).isShown());
        main.findViewById(R.id.id_tab_messages).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertTrue(main.findViewById(R.id.id_messages_listview).isShown());

        server.sendChat(2001, 1003, "你好", null); // a teacher writes
        TextView notify = main.findViewById(R.id.id_tab_messages_notify);
        // The badge is polled because the chat arrives asynchronously; for the single chat sent it
        // must read "1".
        for (int i = 0; i < 200 && notify.getVisibility() != View.VISIBLE; i++) {
            shadowOf(main.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, notify.getVisibility());
        assertEquals("1", notify.getText().toString());
    }
}
