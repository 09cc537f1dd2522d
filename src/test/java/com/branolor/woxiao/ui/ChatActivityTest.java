/*
 * Drives the chat screen end to end against the stub server, with native graphics so text layouts
 * and bitmaps are real. The first test logs in through Launcher and opens the chat from the
 * conversation row. It then covers history paging, sending text and an emoji, the delete key, live
 * replies, a notification for another teacher, a link tap, a picture upload and a big-image
 * download. The static helpers measure adapter rows and send touches, because a view fresh from
 * getView has not been laid out. The second test checks that stored voice entries still produce
 * rows when the list redraws.
 */
package com.branolor.woxiao.ui;

import static com.branolor.woxiao.ui.MessagesFragmentTest.layout;
import static com.branolor.woxiao.ui.MessagesFragmentTest.row;
import static com.branolor.woxiao.stub.Launcher.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.emoji.ChatEmoji;
import com.branolor.woxiao.entity.Chat_HistoryEntity;
import com.branolor.woxiao.entity.ChatMsgEntity;
import com.branolor.woxiao.module.MyHttpHandler;
import com.branolor.woxiao.stub.Launcher;
import com.branolor.woxiao.stub.StubServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Chat with a teacher: from the conversation row, as a parent does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatActivityTest {
    /**
     * A fresh stub server for each test, installed as the app's server before anything launches.
     */
    StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.forApp();
        Launcher.reset();
    }

    static ChatMsgEntity item(ListView list, int i) {
        return (ChatMsgEntity) list.getAdapter().getItem(i);
    }

    /** The row the list shows for a position, laid out 720 px wide. */
    static View shown(ListView list, int position) {
        // A new row from the adapter rather than a recycled one, measured at exactly 720 px wide
        // with unbounded height so its text has a layout and its children can be queried.
        View v = list.getAdapter().getView(position, null, list);
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, 720, v.getMeasuredHeight());
        return v;
    }

    /** A finger on the first character of a text. */
    static void tap(TextView tv) {
        // 3 px inside the text's left edge and 3 px above the first baseline, which falls within
        // the first glyph; getLayout is null until the view is laid out, so shown() must come
        // first.
        float x = tv.getTotalPaddingLeft() + 3;
        float y = tv.getTotalPaddingTop() + tv.getLayout().getLineBaseline(0) - 3;
        // A DOWN and an UP at the same point form the click that link spans respond to.
        tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        tv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Returns the first direct GridView child, or null if there is none.
     */
    static GridView firstGrid(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++)
            if (g.getChildAt(i) instanceof GridView) return (GridView) g.getChildAt(i);
        return null;
    }

    @Test
    public void history_text_emoji_liveReplies_pictures_links() throws Exception {
        MainActivity main = Launcher.logIn("13800000001", "123456");
        WoXiaoDbHelper db = WoXiaoDbHelper.getInstance(main);
        // 21 messages, one more than the first page, so pulling down loads exactly one older
        // message.
        for (int i = 1; i <= 21; i++) server.sendChat(2001, 1001, "第" + i + "条", null);
        await(() -> db.getChat_History_Count(1001, 2001, 1) == 21);

        Launcher.front(new ComponentName(main, ChatActivity.class)); // the chat is in front from now on
        ListView rows = main.findViewById(R.id.id_messages_listview);
        await(() -> row(rows, "陈老师") != null);
        row(rows, "陈老师").performClick();
        // The row click starts ChatActivity; the activity is built here from the captured intent.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, Launcher.nextStarted()).setup().get();
        ListView list = chat.findViewById(R.id.id_chat_listview);
        assertEquals("陈老师", ((TextView) chat.findViewById(R.id.id_action_bar_title)).getText().toString());

        // history: the newest 20, pulling down adds the older one, then there is no more
        assertEquals(20, list.getCount());
        // The newest 20 are shown oldest first, so 第2条 is at the top and 第1条 arrives with the
        // refresh.
        assertEquals("第2条", item(list, 0).getContent());
        chat.onRefresh();
        assertEquals(21, list.getCount());
        assertEquals("第1条", item(list, 0).getContent());
        chat.onRefresh();
        await(() -> "没有更早的聊天纪录了.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("没有更早的聊天纪录了.", ShadowToast.getTextOfLatestToast());

        // text and an emoji from the face panel, to the teacher
        EditText input = chat.findViewById(R.id.et_chat);
        shadowOf(chat).setCurrentFocus(input); // typing: the input has the focus
        input.setText("好的");
        chat.findViewById(R.id.btn_face).performClick();
        // The face grid has no child views until it is laid out, so the whole window is laid out
        // first.
        layout(chat.getWindow().getDecorView());
        GridView faces = firstGrid(chat.findViewById(R.id.vp_contains));
        // The first face appends [微笑] to the typed text, as the sent text shows.
        faces.performItemClick(faces.getChildAt(0), 0, 0);
        // Snapshot of earlier submits, so the new one is found at this index.
        int submits = server.received(13).size();
        chat.findViewById(R.id.btn_send).performClick();
        await(() -> server.received(13).size() > submits);
        Map<String, Object> sent = server.received(13).get(submits);
        assertEquals("好的[微笑]", sent.get("text"));
        assertEquals(2001, sent.get("targetID"));
        assertEquals(1001, sent.get("userID"));
        assertEquals("好的[微笑]", item(list, list.getCount() - 1).getContent());
        // the panel's delete key: a closing bracket with no opening one before it goes alone
        input.setText("好]");
        input.setSelection(2);
        int del = 0;
        while (((ChatEmoji) faces.getAdapter().getItem(del)).getId() != R.drawable.face_del_icon) del++;
        faces.performItemClick(null, del, del);
        assertEquals("好", input.getText().toString());
        input.setText("");

        // a reply from this teacher shows at once and rings; one from another teacher, not yet in the
        // contacts, fetches the contact and raises a notification
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        String link = server.baseUrl() + "jxt/myop";
        server.sendChat(2001, 1001, link, null);
        // 21 history messages + 1 sent + this reply = 23 rows.
        await(() -> list.getCount() == 23);
        assertEquals(link, item(list, 22).getContent());
        // Removing teacher 2002 from the contacts makes the next message come from an unknown
        // sender.
        db.deleteConteacts_Teacher(1001, 2002);
        long other = server.sendChat(2002, 1001, "刘老师来信", null);
        await(() -> shadowOf(nm).getAllNotifications().size() > 0);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("刘老师", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("刘老师", db.getTeacherName(1001, 2002));
        // Two command-16 acks for that message: the first has status 1, and a second follows once
        // the contact has been fetched.
        await(() -> server.received(16).stream().filter(r -> Long.valueOf(other).equals(r.get("msgID"))).count() == 2);
        assertEquals(1, server.received(16).stream().filter(r -> Long.valueOf(other).equals(r.get("msgID"))).findFirst().get().get("status")); // held back, then taken
        // The other teacher's message does not enter this chat's list.
        assertEquals(23, list.getCount());

        // a link opens the web page
        tap((TextView) shown(list, 22).findViewById(R.id.id_chat_item_msg_left_tv_content));
        Intent web = Launcher.nextStarted();
        assertEquals(WebAppActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(link, web.getStringExtra("OPEN_URL"));

        // a picture from the phone's gallery, picked in the selector: uploaded and shown as a bubble
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(200, 60, 60));
        // The picture is put in the device's media store so the selector can list it.
        MediaStore.Images.Media.insertImage(main.getContentResolver(), bitmap, "IMG_1", "");
        chat.findViewById(R.id.btn_multimedia).performClick();
        Intent pick = Launcher.nextStarted();
        Activity selector = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick).setup().get();
        GridView grid = (GridView) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
        grid.performItemClick(null, 1, 1); // 0 is the camera
        // The selector's result is handed back to the chat as the result of the pick intent.
        shadowOf(chat).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        ChatMsgEntity pic = item(list, 23);
        assertEquals(1, pic.getChat_Msg_Type());
        // Chat pictures are saved under the user's folder, with the picture ID as the file name.
        String folder = MyApp.getInstance().getMySharedPreference().getAppSDCardPath() + "/1001/ChatImg/12001/";
        assertTrue(new File(folder + pic.getContent() + ".jpg").isFile());
        assertTrue(((ImageView) shown(list, 23).findViewById(R.id.id_chat_item_image_right_tv_content)).getDrawable() != null);
        String key = MyApp.getInstance().getMySharedPreference().getSessionKey();
        // The upload is confirmed by fetching the picture ID from the stub's image URL.
        URL uploaded = new URL(MyHttpHandler.getImageUrl(2, key) + "&Size=0&ImageID=" + pic.getContent());
        await(() -> {
            try {
                return ((HttpURLConnection) uploaded.openConnection()).getResponseCode() == 200;
            } catch (Exception e) {
                // Connection errors count as "not yet", so polling continues.
                return false;
            }
        });
        assertEquals(200, ((HttpURLConnection) uploaded.openConnection()).getResponseCode());

        // the teacher's picture: a bubble; tapped (on Wi-Fi) the big image is downloaded
        server.sendChat(2001, 1001, null, "#336699");
        // 23 rows + the picture sent + the picture received = 25.
        await(() -> list.getCount() == 25);
        ChatMsgEntity got = item(list, 24);
        assertEquals(1, got.getChat_Msg_Type());
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports the active network as connected Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        list.performItemClick(shown(list, 24), 24, 24);
        Intent zoom = Launcher.nextStarted();
        assertEquals(ZoomImageActivity.class.getName(), zoom.getComponent().getClassName());
        Robolectric.buildActivity(ZoomImageActivity.class, zoom).setup();
        File big = new File(folder + got.getContent() + "_big.jpg");
        // The file must exist and also decode, since it may be present before it is fully written.
        await(() -> big.isFile() && BitmapFactory.decodeFile(big.getPath()) != null);
        assertEquals(640, BitmapFactory.decodeFile(big.getPath()).getWidth());
    }

    @Test
    public void voiceMessagesInTheHistory_haveRows_whenTheListIsRedrawn() throws Exception {
        MainActivity main = Launcher.logIn("13800000001", "123456");
        for (int inOut = 1; inOut >= 0; inOut--) { // from the teacher, then to him, stored as ProtocolHandler stores one
            Chat_HistoryEntity voice = new Chat_HistoryEntity();
            voice.setOwn_User_ID(1001);
            voice.setTarget_User_ID(2001);
            voice.setTargetType(1);
            voice.setMSG_Type(2);
            voice.setInOut(inOut);
            voice.setSDate("2024-09-01 08:00:00");
            // Only type, direction, parties and date are set; no message text is stored.
            WoXiaoDbHelper.getInstance(main).addChat_History(voice);
        }
        Launcher.front(new ComponentName(main, ChatActivity.class));
        // Opens the chat directly, with the extras naming teacher 2001 and target type 1.
        Intent open = new Intent(main, ChatActivity.class).putExtra("TargetID", 2001).putExtra("TargetType", 1);
        ListView list = Robolectric.buildActivity(ChatActivity.class, open).setup().get().findViewById(R.id.id_chat_listview);
        server.sendChat(2001, 1001, "收到", null); // a reply: the list is drawn again
        // 2 stored voice entries + 1 reply = 3.
        await(() -> list.getCount() == 3);
        layout(list);
        // The list has children only after layout, and three children means every entry, including
        // both voice entries, produced a row.
        assertEquals(3, list.getChildCount());
    }
}
