/*
 * Publishes subscription packages on StubServer and runs each TaskService the app starts by hand,
 * because Robolectric records started services but never runs them. The packages then reach the
 * conversation list's row of message type 5. The first test follows that row into the subscription
 * list, the article cards, the menus, row deletion, pull-to-refresh, the article page and the info
 * screen. The second test checks both adapters directly on parsed JSON. publish is where the steps
 * line up: it returns only after the row's preview ends with the new title and the server's
 * delivery queue reads "null".
 */
package com.branolor.woxiao.ui.subscription;

import static com.branolor.woxiao.stub.Launcher.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.branolor.woxiao.R;
import com.branolor.woxiao.TaskService;
import com.branolor.woxiao.adapter.SubscriptionsAdapter;
import com.branolor.woxiao.adapter.SubscriptionsMessageAdapter;
import com.branolor.woxiao.entity.subscription.ArticlePackageEntity;
import com.branolor.woxiao.entity.subscription.SubscriptionPackageEntity;
import com.branolor.woxiao.entity.MessagesEntity;
import com.branolor.woxiao.stub.Launcher;
import com.branolor.woxiao.stub.StubServer;
import com.branolor.woxiao.ui.MainActivity;
import com.branolor.woxiao.ui.MessagesFragmentTest;
import com.branolor.woxiao.ui.WebAppActivity;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Subscription packages synced by TaskService, read through the conversation list's 资讯号 row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubscriptionsTest {
    /**
     * The subscription id used both in publish calls and in the JSON the adapter test parses.
     */
    static final String SID = "f812b67e-1b4f-43d3-af91-a3fc32993dbc";
    StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.forApp();
        Launcher.reset();
    }

    @Test
    public void syncedPackages_listed_read_withMenusHistoryInfoAndArticlePage() throws Exception {
        MainActivity main = Launcher.logIn("13800000001", "123456");
        ListView messages = main.findViewById(R.id.id_messages_listview);
        publish(messages, "运动会通知"); // synced by MainActivity's start and by command 66
        publish(messages, "秋游安排");
        // The preview shows the source name and the newest title, joined by a colon.
        assertEquals("实验小学:秋游安排", preview(messages));

        // The controller is kept so the screen can be paused and resumed later to reload its rows.
        ActivityController<SubscriptionsActivity> subsShown = start(SubscriptionsActivity.class, row(messages, 5));
        ListView list = subsShown.get().findViewById(R.id.id_subscriptions_listView);
        // Rows come from the adapter's getView, not from laid-out children, so no layout pass is
        // needed.
        View item = list.getAdapter().getView(0, null, list);
        assertEquals("实验小学", text(item, R.id.id_item_messages_title));
        assertEquals("秋游安排", text(item, R.id.id_item_messages_content));
        SubscriptionsMessagesActivity msgs = open(SubscriptionsMessagesActivity.class, item);
        assertEquals("实验小学", text(msgs.findViewById(R.id.id_subscription_message_include), R.id.id_action_bar_title));
        ListView cards = msgs.findViewById(R.id.message_lv);
        int n = cards.getAdapter().getCount();
        // The last two cards must be the two published packages in order, so the earlier sync's
        // package is still kept.
        assertEquals("运动会通知", card(cards, n - 2)); // the earlier sync's package is kept
        assertEquals("秋游安排", card(cards, n - 1));

        publish(messages, "期中考试"); // one unread while the articles are open
        // menus: 学校简介 opens its link; 往期 › 校园新闻 loads package m1 (t=6)
        assertEquals("学校简介", text(msgs.findViewById(R.id.btn1), R.id.maintext1));
        msgs.findViewById(R.id.btn1).performClick();
        Intent web = Launcher.nextStarted();
        assertEquals(WebAppActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.baseUrl() + "jxt/myop", web.getStringExtra("OPEN_URL"));
        msgs.findViewById(R.id.btn2).performClick();
        msgs.findViewById(R.id.l1).performClick();
        // Opening that menu item loads one more package, so the card count goes from n to n + 1.
        await(() -> cards.getAdapter().getCount() == n + 1);
        assertEquals("校园新闻汇总", card(cards, n));
        // Pausing and resuming reloads the list, which now counts the package published while the
        // articles were open.
        subsShown.pause().resume(); // back on the list: the one unread
        assertEquals("1", text(list.getAdapter().getView(0, null, list), R.id.id_item_messages_notifly));

        // delete the row (long press), a new package brings it back with that package alone
        shadowOf(list).populateItems();
        MessagesFragmentTest.hold(list.getChildAt(0));
        // The long press must only open a dialog, so no activity may have been started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()); // the dialog, no screen behind it
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        String key = publish(messages, "冬令营报名");
        // The new package brings the deleted row back by itself, holding only that one package.
        assertEquals(1, list.getAdapter().getCount()); // reloaded on event 11
        msgs = open(SubscriptionsMessagesActivity.class, list.getAdapter().getView(0, null, list));
        ListView cards2 = msgs.findViewById(R.id.message_lv);
        assertEquals(1, cards2.getAdapter().getCount());
        // pull to refresh: the packages before the first card (t=4), until there are no more
        View refresh = msgs.findViewById(R.id.id_id_subscription_message_refresh);
        // At most five refreshes, each waiting until more cards arrive or refresh is turned off
        // because nothing is left.
        for (int i = 0; i < 5 && refresh.isEnabled(); i++) {
            int before = cards2.getAdapter().getCount();
            msgs.onRefresh();
            await(() -> cards2.getAdapter().getCount() > before || !refresh.isEnabled());
            // After the first refresh, the older package sits just before the newest card.
            if (i == 0) assertEquals("期中考试", card(cards2, cards2.getAdapter().getCount() - 2));
        }
        assertEquals("没有更多的内容了", ShadowToast.getTextOfLatestToast());
        assertEquals("开学通知", card(cards2, 0));
        // The last card is the newest package, the one whose key publish returned.
        int last = cards2.getAdapter().getCount() - 1;

        // the card opens its article; the info screen
        cards2.getAdapter().getView(last, null, cards2).findViewById(R.id.id_card_view).performClick();
        WebAppActivity page = Robolectric.buildActivity(WebAppActivity.class, Launcher.nextStarted()).setup().get();
        // The article page URL is the server base plus "article/", the package key and a slash.
        assertTrue(shadowOf((WebView) page.findViewById(R.id.id_web_app_webview)).getLastLoadedUrl().startsWith(server.baseUrl() + "article/" + key + "/"));
        msgs.findViewById(R.id.id_subscription_message_include).findViewById(R.id.id_action_bar_right_imgbutton).performClick();
        SubscriptionInfoDetail info = Robolectric.buildActivity(SubscriptionInfoDetail.class, Launcher.nextStarted()).setup().get();
        assertEquals("学校新闻与通知", text(info.getWindow().getDecorView(), R.id.id_subscription_info_txt_memo));
        // The info screen's message button must open the articles screen again.
        open(SubscriptionsMessagesActivity.class, info.findViewById(R.id.id_subscription_info_btn_message));
    }

    /** Each row shows its own packages: the newest one's time; a card without a picture drops a recycled row's. */
    @Test
    public void rows_showTheirOwnPackages() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Two packages with one article each. The row must show the later package's article and
        // its publish time, formatted with slashes.
        SubscriptionPackageEntity sub = new Gson().fromJson("{subscriptionsID:'" + SID + "',packages:[{publishTime:'2024-09-01 08:00:00',"
                + "articles:[{title:'开学通知'}]},{publishTime:'2024-09-10 09:30:00',articles:[{title:'教师节活动'}]}]}", SubscriptionPackageEntity.class);
        View row = new SubscriptionsAdapter(app, List.of(sub)).getView(0, null, null);
        assertEquals("教师节活动", text(row, R.id.id_item_messages_content));
        assertEquals("2024/09/10", text(row, R.id.id_item_messages_sdate));

        String t = "publishTime:'2024-09-01 08:00:00',articles:[{title:'a'";
        // Four packages: one article with picture t1, one article with no picture, two articles
        // led by picture t2, and two articles with no picture.
        ArticlePackageEntity[] pkgs = new Gson().fromJson("[{" + t + ",titleImage:'t1'}]},{" + t + "}]},{" + t + ",titleImage:'t2'},{title:'b'}]},{"
                + t + "},{title:'b'}]}]", ArticlePackageEntity[].class);
        SubscriptionsMessageAdapter cards = new SubscriptionsMessageAdapter(app, Arrays.asList(pkgs));
        // Runs for i = 0 and i = 2: each card with a picture is reused for the next package, which
        // has no picture.
        for (int i = 0; i < 4; i += 2) { // a large card, then a multi-article one
            View card = cards.getView(i, null, null);
            ImageView img = card.findViewById(R.id.id_cardview_img);
            // Waits until the image view's drawable reports a height of 320, meaning the loaded
            // picture has replaced whatever was there first.
            await(() -> img.getDrawable().getIntrinsicHeight() == 320); // its picture came
            Drawable picture = img.getDrawable();
            cards.getView(i + 1, card, null); // recycled for a package without a picture
            // Reusing the view for a card without a picture must replace the old drawable, not
            // keep it.
            assertNotSame(picture, img.getDrawable());
        }
    }

    /** The school publishes a package; the TaskService runs the app starts bring it to the conversation list. */
    private String publish(ListView messages, String title) throws Exception {
        String key = server.publish(SID, title, "");
        // Keeps running services until the conversation row's preview ends with the new title.
        syncUntil(() -> preview(messages).endsWith(title));
        // Polls the delivery queue for up to 200 × 50 ms, until it returns the text "null".
        for (int i = 0; i < 200 && !"null".equals(get("GetJSON?t=3&uid=1001&ut=0")); i++) Thread.sleep(50);
        assertEquals("null", get("GetJSON?t=3&uid=1001&ut=0")); // delivery acked (t=5): the queue is empty
        return key;
    }

    /** Runs each TaskService the app starts (as Android would) until done holds. */
    private void syncUntil(Callable<Boolean> done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each pass idles the main looper, then empties the queue of started services. Only
        // TaskService intents are run, with create and startCommand(0, 1); any other service
        // intent is dropped.
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                if (TaskService.class.getName().equals(s.getComponent().getClassName())) {
                    Robolectric.buildService(TaskService.class, s).create().startCommand(0, 1);
                }
            }
            Thread.sleep(50);
        }
        // Fails if done still does not hold after the 200 passes.
        assertTrue(done.call());
    }


    private static <T extends Activity> T open(Class<T> type, View clicked) throws Exception {
        return start(type, clicked).get();
    }

    /**
     * Clicks the view, checks the started screen's class, and builds it through resume.
     */
    private static <T extends Activity> ActivityController<T> start(Class<T> type, View clicked) throws Exception {
        clicked.performClick();
        Intent intent = Launcher.nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static View row(ListView list, int msgType) {
        // Scans adapter items, not visible children, and casts each to MessagesEntity. It returns
        // a new view for the first item of that type, or null if there is none.
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (((MessagesEntity) a.getItem(i)).getMsg_Type() == msgType) return a.getView(i, null, list);
        }
        return null;
    }

    private static String preview(ListView list) {
        View row = row(list, 5);
        // Gives the empty string when the row is missing, so an endsWith check on a non-empty
        // title stays false until the row appears.
        return row == null ? "" : text(row, R.id.id_item_messages_content);
    }

    private static String card(ListView cards, int i) {
        return text(cards.getAdapter().getView(i, null, cards), R.id.id_cardview_tv_title);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private String get(String path) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            // The body is decoded as UTF-8 and trimmed, so trailing whitespace cannot spoil the
            // comparison with "null".
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }
}
