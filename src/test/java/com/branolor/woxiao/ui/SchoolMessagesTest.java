/*
 * Checks what a parent sees when the school posts homework or a notice through StubServer. The
 * tests cover acknowledgements the server receives (by command number), the conversation row and
 * its unread count, no notification while the main screen is in front, a resent copy stored only
 * once, read receipts once the list opens, thumbnails, the image viewer, and the link in the text.
 * Each test sets main and db after logging in, and the row and notified helpers read them, so they
 * work only after that point.
 */
package com.branolor.woxiao.ui;

import static com.branolor.woxiao.stub.Launcher.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.entity.HomeWorkEntity;
import com.branolor.woxiao.entity.NoticeEntity;
import com.branolor.woxiao.stub.Launcher;
import com.branolor.woxiao.stub.StubServer;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Homework and notices, posted by the school through the stand-in, read by a parent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SchoolMessagesTest {
    StubServer server;
    MainActivity main;
    WoXiaoDbHelper db;

    @Before
    public void setUp() throws Exception {
        server = StubServer.forApp();
        Launcher.reset();
    }


    /**
     * Looks through the requests the server recorded for command cmd. The msgID is boxed as a
     * Long, so a value stored as any other number type would not match.
     */
    boolean got(int cmd, long msgID) {
        return server.received(cmd).stream().anyMatch(r -> Long.valueOf(msgID).equals(r.get("msgID")));
    }

    /** The conversation row with that title. */
    View row(String title) {
        // Only the list's attached children are searched, so a row scrolled out of view is
        // reported as null.
        ListView list = main.findViewById(R.id.id_messages_listview);
        for (int i = 0; i < list.getChildCount(); i++)
            if (title.equals(text(list.getChildAt(i), R.id.id_item_messages_title))) return list.getChildAt(i);
        return null;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The list item whose content starts with text. */
    static View item(ListView list, String text) {
        // Matches by prefix on the content text, so an item is found by how its text starts. It
        // returns null when nothing on screen matches.
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.id_txt_content).startsWith(text)) return list.getChildAt(i);
        return null;
    }

    /** Shows the red picture (JPEG: about red). */
    static boolean red(ImageView v) {
        // A drawable that is not a BitmapDrawable gives pixel 0, which is not red. JPEG decoding
        // moves colours a little, hence the loose limits: (254, 3, 0) passes.
        Drawable d = v.getDrawable();
        int c = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(1, 1) : 0;
        return Color.red(c) > 200 && Color.green(c) < 50;
    }

    static void tap(View v, float x, float y) {
        // Down and up at the same point, 50 ms apart and sent straight to the view, so the
        // TextView handles them as a click on whatever span is at that point.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Thumbnails of the item load from NIMG and open the viewer; the link opens WebAppActivity. */
    void imagesAndLink(Activity screen, View item, String link) throws Exception {
        ViewGroup strip = item.findViewById(R.id.id_linear_image);
        // Exactly two thumbnails are expected, one for each image posted with the message.
        assertEquals(2, strip.getChildCount());
        ImageView thumb = strip.getChildAt(0).findViewById(R.id.id_view_gridview_image);
        await("thumbnail", () -> red(thumb));
        thumb.performClick();
        Intent zoom = Launcher.nextStarted();
        assertEquals(ViewPegerZomeImageActivity.class.getName(), zoom.getComponent().getClassName());
        // The viewer's intent must carry both image URIs, not just the one that was tapped.
        assertEquals(2, ((List<?>) zoom.getSerializableExtra("IMAGES_URI")).size());
        Activity viewer = Robolectric.buildActivity(ViewPegerZomeImageActivity.class, zoom).setup().get();
        ViewGroup pager = viewer.findViewById(R.id.id_viewpager_zoomimage);
        await("big image", () -> pager.getChildCount() > 0 && red((ImageView) pager.getChildAt(0)));

        TextView content = item.findViewById(R.id.id_txt_content);
        // Taps just inside the padding, on the first characters of the text. The posted content
        // starts with the link, so that is where the link is.
        tap(content, content.getTotalPaddingLeft() + 2, content.getTotalPaddingTop() + 2);
        Intent web = Launcher.nextStarted();
        assertEquals(WebAppActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(link, web.getStringExtra("OPEN_URL"));
    }

    /** The title of the notification raised for the message. */
    String notified(long msgID) {
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up with the message id cast to an int as its notification id.
        Notification n = shadowOf(nm).getNotification((int) msgID);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void homework_isStoredOnce_listedWithImagesAndLinks_andMarkedRead() throws Exception {
        main = Launcher.logIn("13800000003", "888888");
        db = WoXiaoDbHelper.getInstance(main);
        String link = server.baseUrl() + "jxt/myop";
        // The first id of the returned list is the posted message's id, used for all the
        // acknowledgement and receipt checks.
        long id = server.postHomework(2001, 301, 1, link + " 背诵第三课", 503, Arrays.asList("#ff0000", "t1")).get(0);
        await("ack 18", () -> got(18, id));
        // Waits until the course row exists and its unread counter reads "1".
        await("row", () -> row("语文") != null && "1".equals(text(row("语文"), R.id.id_item_messages_notifly)));
        ImageView courseIcon = row("语文").findViewById(R.id.id_chat_item_msg_left_icon);
        assertEquals(R.mipmap.c1, shadowOf(courseIcon.getDrawable()).getCreatedFromResId());
        assertNull(notified(id)); // the main screen is in front: a ring, no notification
        // Resending the same id must be acknowledged again (command 16) but must not add a second
        // stored row.
        server.resend(id); // the ack went missing: delivered again
        await("ack of the copy", () -> got(16, id));
        assertEquals(1, db.getHomeWork_Count(1003, 1));

        row("语文").performClick();
        HomeworkDetailForList screen = Robolectric.buildActivity(HomeworkDetailForList.class, Launcher.nextStarted()).setup().get();
        ListView list = screen.findViewById(R.id.id_homework_detailforlist_listview);
        View item = item(list, link);
        assertEquals("语文", text(item, R.id.id_txt_coursename));
        assertEquals("王小刚", text(item, R.id.id_txt_studname));
        assertEquals("小学", text(item, R.id.id_txt_sectname));
        await("read receipt", () -> got(68, id));
        // A Supplier so each get reads the database again and sees the read flag as it is at that
        // moment.
        Supplier<HomeWorkEntity> stored = () -> db.getHomeWorkList(1003).stream().filter(h -> h.getMsg_ID() == id).findFirst().get();
        assertEquals(1, stored.get().getReaded());

        // Posted while the list is open, so it must show up in that list and get a read receipt
        // without the screen being reopened.
        long id2 = server.postHomework(2002, 301, 1, "预习第四课", 503, null).get(0); // while the list is open
        await("shown", () -> item(list, "预习第四课") != null);
        await("read receipt 2", () -> got(68, id2));
        // With both read on the open list, the stored unread count for that account is zero.
        assertEquals(0, db.getHomeWorkNotifyNum(1003));
        imagesAndLink(screen, item(list, link), link);

        // MSG_ID holds the stored row's database id as a string, not the server's message id.
        Intent one = new Intent(main, HomeworkDetail.class).putExtra("MSG_ID", String.valueOf(stored.get().getID()));
        Activity detail = Robolectric.buildActivity(HomeworkDetail.class, one).setup().get();
        assertEquals(link + " 背诵第三课", text(detail.getWindow().getDecorView(), R.id.id_txt_content));
        assertEquals("陈老师", text(detail.getWindow().getDecorView(), R.id.id_txt_teachername));
    }

    @Test
    public void notices_areStoredOnce_listedWithImagesAndLinks_andMarkedRead() throws Exception {
        main = Launcher.logIn("13800000003", "888888");
        db = WoXiaoDbHelper.getInstance(main);
        // the app's own update notice comes first, so the posted notice is the row's latest
        await("update notice", () -> MyApp.getInstance().getMySharedPreference().getLastAppVersion() == 1);
        String link = server.baseUrl() + "jxt/myop";
        // A null sender is passed. The item and detail screens then show the school's name in the
        // teacher-name field.
        long id = server.postNotice(null, 0, 1003, link + " 周五开家长会", Arrays.asList("#ff0000", "t2")).get(0);
        await("ack 20", () -> got(20, id));
        await("row", () -> row("通知") != null && text(row("通知"), R.id.id_item_messages_content).startsWith(link));
        assertNull(notified(id));
        Supplier<List<NoticeEntity>> stored = () -> db.getNoticesList(1003, 0).stream().filter(n -> n.getMsg_ID() == id).collect(Collectors.toList());
        server.resend(id);
        await("ack of the copy", () -> got(16, id));
        assertEquals(1, stored.get().size());

        row("通知").performClick();
        MessageDetailForList screen = Robolectric.buildActivity(MessageDetailForList.class, Launcher.nextStarted()).setup().get();
        ListView list = screen.findViewById(R.id.id_messagedetail_forlist_listview);
        assertEquals("实验小学", text(item(list, link), R.id.id_txt_teachername));
        await("read receipt", () -> got(68, id));
        // This one has a sender, and is posted while the list is open to check live updates and a
        // second receipt.
        long id2 = server.postNotice("陈老师", 0, 1003, "明天降温", null).get(0); // while the list is open
        await("shown", () -> item(list, "明天降温") != null);
        await("read receipt 2", () -> got(68, id2));
        assertEquals(0, db.getNoticeNotifyNum(1003));
        imagesAndLink(screen, item(list, link), link);

        // The first stored match gives the database id that the detail screen is opened with.
        Intent one = new Intent(main, MessageDetail.class).putExtra("MSG_ID", String.valueOf(stored.get().get(0).getID()));
        View detail = Robolectric.buildActivity(MessageDetail.class, one).setup().get().getWindow().getDecorView();
        assertEquals(link + " 周五开家长会", text(detail, R.id.id_txt_content));
        assertEquals("实验小学", text(detail, R.id.id_txt_teachername));
    }
}
