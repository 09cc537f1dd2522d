/*
 * Drives the contacts and settings tabs of the main screen under Robolectric, logged in as parent
 * 1002, against a StubServer and launcher state that are reset before each test. The contacts test
 * checks the letter catalog, the side-bar jump, the pinyin filter and a refresh that replaces the
 * local rows with the server's. It then opens a teacher's detail screen and hands that screen's
 * result back to the main activity. The settings test checks the name, the downloaded avatar's
 * colour and the screen each entry opens. The icon and opens helpers read the main field, so each
 * test must log in first.
 */
package com.branolor.woxiao.ui;

import static com.branolor.woxiao.stub.Launcher.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.entity.Contacts_TeacherEntity;
import com.branolor.woxiao.stub.Launcher;
import com.branolor.woxiao.stub.StubServer;
import com.branolor.woxiao.util.ToolUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Contacts and settings, as parent 1002. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsSettingsTest {
    StubServer server;
    /**
     * Set by each test's login; icon and opens read it, so they work only after that.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = StubServer.forApp();
        Launcher.reset();
    }


    /**
     * Throws if the id is missing from the view or does not name a TextView.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The colour of the picture shown, about (JPEG). */
    static int colour(ImageView v) {
        Drawable d = v.getDrawable();
        // Samples pixel (1,1) near the corner of the bitmap; any drawable that is not a
        // BitmapDrawable gives 0, whose RGB is black, so a picture that has not loaded fails the
        // near checks below.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(1, 1) : 0;
    }

    static boolean near(int c, String rgb) {
        int e = Color.parseColor(rgb);
        // Sums the absolute channel differences and ignores alpha, which tolerates JPEG noise: for
        // example, #ffb04a against #ffb74d gives 0 + 7 + 3 = 10, under 30, so it counts as near.
        return Math.abs(Color.red(c) - Color.red(e)) + Math.abs(Color.green(c) - Color.green(e)) + Math.abs(Color.blue(c) - Color.blue(e)) < 30;
    }

    File icon(int type, int id) {
        // The cached icon file under the app's icon folder taken from shared preferences; this
        // file uses type 1 with teacher 2001 and type 0 with user 1002.
        return ToolUtils.getIconToFile(main, MyApp.getInstance().getMySharedPreference().getAppIconPath(), type, id);
    }

    @Test
    public void contacts_listSideBarSearchRefresh_andTeacherDetail() throws Exception {
        main = Launcher.logIn("13800000002", "abc123");
        // Dropping the pending starts means that each later Launcher.nextStarted returns a screen
        // this test opened.
        shadowOf(main.getApplication()).clearNextStartedActivities(); // the permission prompt
        main.findViewById(R.id.id_tab_contacts).performClick();
        // Runs the tab switch queued on the main looper, so the list is laid out before rows are
        // read.
        shadowOf(main.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.id_contacts_listview);
        assertEquals("陈老师", text(list.getChildAt(0), R.id.id_item_contacts_tv_name));
        assertEquals("C", text(list.getChildAt(0), R.id.id_item_contacts_tv_catalog));
        assertEquals("刘老师", text(list.getChildAt(1), R.id.id_item_contacts_tv_name));
        assertEquals("L", text(list.getChildAt(1), R.id.id_item_contacts_tv_catalog));

        WoXiaoDbHelper db = WoXiaoDbHelper.getInstance(main);
        // With 10 rows under A and 10 under X, the order becomes A×10, 陈 (C) at 10, 刘 (L) at 11,
        // then X×10.
        for (int i = 0; i < 20; i++) { // a longer list, around them: A... C L X...
            Contacts_TeacherEntity t = new Contacts_TeacherEntity();
            t.setOwn_User_ID(1002);
            t.setTeacherID(3000 + i);
            t.setTeacherName("老师" + i);
            t.setTeacherName_PinYin_Index(i < 10 ? "A" : "X");
            t.setTeacherName_PinYin("laoshi");
            db.addContacts_Teacher(t);
        }
        // Reloads the list from the database so the 20 added rows appear.
        main.contactsFragmentListener.onRefresh();
        View side = main.findViewById(R.id.id_contacts_sidrbar);
        long t = SystemClock.uptimeMillis();
        // The side bar is treated as 27 equal slots; 11.5/27 of its height is the middle of slot
        // 11 counting from 0, which is L.
        side.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, side.getHeight() * 11.5f / 27, 0)); // L
        shadowOf(main.getMainLooper()).idle();
        // The jump scrolls to the first L row, 刘老师, at position 11 (ten A rows plus 陈老师 come
        // before it).
        assertEquals(11, list.getFirstVisiblePosition());

        EditText search = main.findViewById(R.id.id_contacts_tv_filter);
        // The filter matches on pinyin, so the added rows with "laoshi" drop out and only 刘老师 is
        // left.
        search.setText("liu");
        assertEquals(1 + 1, list.getAdapter().getCount()); // and the footer
        assertEquals("刘老师", ((Contacts_TeacherEntity) list.getAdapter().getItem(0)).getTeacherName());
        // Clearing the filter restores the full list before the refresh.
        search.setText("");

        ListAdapter before = list.getAdapter();
        main.findViewById(R.id.id_contacts_btn_right).performClick(); // the server's list replaces the local one
        // A new adapter, together with only the server's two teachers left in the database, shows
        // that the 20 local rows were replaced rather than merged.
        await("fetched again", () -> list.getAdapter() != before && db.getContacts_TeacherList(1002).size() == 2);

        Contacts_TeacherEntity chen = (Contacts_TeacherEntity) list.getAdapter().getItem(0);
        // A stale value, so the final assertion proves that the detail screen's result updated
        // this same entity.
        chen.setPersonal_MSG("旧");
        // The detail screen reads the teacher's icon from this cached file, so the colour check
        // needs it on disk first.
        await("icon", () -> icon(1, 2001).exists());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = Launcher.nextStarted();
        Activity detail = Robolectric.buildActivity(TeacherDetail_Activity.class, open).setup().get();
        View d = detail.getWindow().getDecorView();
        // The personal message arrives asynchronously from the server, so the test polls until it
        // is shown.
        await("cmd 4", () -> "班主任".equals(text(d, R.id.id_contacts_detail_personal_msg)));
        assertEquals("13900000001", text(d, R.id.id_contacts_detail_mobile));
        assertTrue(near(colour(d.findViewById(R.id.id_contacts_detail_icon)), "#ffb74d"));

        d.findViewById(R.id.id_contacts_detail_rl_mobile).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("tel:13900000001", Launcher.nextStarted().getDataString());
        d.findViewById(R.id.id_contacts_detail_icon).performClick();
        Activity zoom = Robolectric.buildActivity(ZoomImageActivity.class, Launcher.nextStarted()).setup().get();
        assertTrue(near(colour(zoom.findViewById(R.id.id_zoomimage)), "#ffb74d"));
        d.findViewById(R.id.id_contacts_detail_btn_chat).performClick();
        Intent chat = Launcher.nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is aimed at teacher 2001 with target type 1.
        assertEquals(2001, chat.getIntExtra("TargetID", 0));
        assertEquals(1, chat.getIntExtra("TargetType", 0));
        d.findViewById(R.id.id_action_bar_left_imgbutton).performClick();
        // Robolectric does not route results itself; the detail's result code and intent are given
        // to main together with the intent that started it.
        shadowOf(main).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals("班主任", chen.getPersonal_MSG());
    }

    /** Opens the screen the view starts, checking its class; returns the screen's view. */
    View opens(int button, Class<? extends Activity> screen) throws Exception {
        main.findViewById(button).performClick();
        Intent intent = Launcher.nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Clicks a view on main, checks the class of the screen that the click starts, then builds
        // and sets up that screen and returns its decor view for text lookups.
        return Robolectric.buildActivity(screen, intent).setup().get().getWindow().getDecorView();
    }

    @Test
    public void settings_showNameAndAvatar_andOpenEachEntry() throws Exception {
        main = Launcher.logIn("13800000002", "abc123");
        shadowOf(main.getApplication()).clearNextStartedActivities(); // the permission prompt
        // The settings icon is loaded from this file, so the download must finish before the tab
        // opens.
        await("avatar downloaded", () -> icon(0, 1002).exists());
        main.findViewById(R.id.id_tab_settings).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertEquals("李爸爸", text(main.getWindow().getDecorView(), R.id.id_fragment_settings_tv_name));
        assertTrue(near(colour(main.findViewById(R.id.id_fragment_settings_icon)), "#4fc3f7"));

        assertEquals("个人信息", text(opens(R.id.id_btn_userinfo, MyInfos.class), R.id.id_action_bar_title));
        assertEquals("我的孩子", text(opens(R.id.id_btn_mychilds, MyChilds.class), R.id.id_action_bar_title));
        WebView page = opens(R.id.id_btn_cardpack, WebAppActivity.class).findViewById(R.id.id_web_app_webview);
        // The card-pack entry opens a web page on the stub server's own base URL.
        assertEquals(server.baseUrl() + "jxt/myop", shadowOf(page).getLastLoadedUrl());
        assertEquals("关于", text(opens(R.id.id_btn_about, AboutActivity.class), R.id.id_action_bar_title));
    }
}
