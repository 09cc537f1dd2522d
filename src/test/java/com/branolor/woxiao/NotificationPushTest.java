/*
 * Drives the logged-in app through Robolectric against StubServer to check push and notification
 * behaviour. Messages that arrive while the home launcher is in front become notifications whose
 * text carries an emoji image span. Each of those notifications is followed by a
 * BADGE_COUNT_UPDATE broadcast, which badge() reads back from the recorded broadcasts. Starting
 * MainActivity, or a push's opened broadcast, clears the notifications. The second test also
 * follows an opened push through ADWelComeActivity: the splash has ADIntentService fetch an ad,
 * and on the next launch it shows that ad, and a tap on it opens WebAppActivity. setUp gives each
 * test a fresh server and Launcher state, and makes the package manager resolve the badge action
 * to a launcher receiver.
 */
package com.branolor.woxiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.stub.Launcher;
import com.branolor.woxiao.stub.StubServer;
import com.branolor.woxiao.ui.MainActivity;
import com.branolor.woxiao.ui.WebAppActivity;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

/** Notifications and badge, push and welcome ad. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationPushTest {
    /**
     * Brought to the front by Launcher.front so the app is no longer in front; its package is the
     * one given to the badge receiver in setUp.
     */
    static final ComponentName HOME = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
    StubServer server;
    Application app;
    /**
     * Shadow of the system NotificationManager; the tests look up what the app posted by
     * notification id.
     */
    ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = StubServer.forApp();
        Launcher.reset();
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // the phone's launcher takes badge counts
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = launcher.resolvePackageName = "com.android.launcher3";
        launcher.activityInfo.name = "com.android.launcher3.BadgeReceiver";
        // Registers the resolve entry only for an Intent with exactly this action, the same action
        // that badge() later searches the sent broadcasts for.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
    }

    @Test
    public void homeworkAndChat_whileAway_notifyWithEmojiAndSetTheBadge_openingMainClearsThem() throws Exception {
        Launcher.logIn("13800000003", "888888");
        Launcher.await(() -> MyApp.getInstance().getMySharedPreference().getLastAppVersion() == 1); // the version notice comes first: no count changes after the wait below
        Launcher.front(HOME); // the parent went home

        // postHomework returns a list whose first element is a long; the double cast narrows it to
        // the int that the app uses as the notification id.
        int homework = (int) (long) server.postHomework(2001, 301, 1, "背诵课文[微笑]", 503, null).get(0);
        int chat = (int) server.sendChat(2002, 1003, "收到请回复[色]", null);
        // Waits until both notifications exist and the latest badge broadcast equals the stored
        // unread count, so the asserts below see a count that has settled.
        Launcher.await(() -> notifications.getNotification(homework) != null && notifications.getNotification(chat) != null
                && badge() == WoXiaoDbHelper.getInstance(app).getChat_ListNotifyNum(1003)); // the badge is set just after each notification
        assertNotification(homework, "语文", "背诵课文[微笑]");
        assertNotification(chat, "刘老师", "收到请回复[色]");
        // The homework and the chat each add an unread row for owner 1003, so the count is at
        // least 2.
        int unread = WoXiaoDbHelper.getInstance(app).getChat_ListNotifyNum(1003);
        assertTrue(unread >= 2);
        assertEquals(unread, badge());

        // Empties the started-activity queue, so Launcher.nextStarted below returns what the
        // tapped notification started.
        drainStarted();
        notifications.getNotification(chat).contentIntent.send(); // the parent taps it
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Launcher.nextStarted()).setup().get();
        // Starting MainActivity cancelled every notification, including the homework one that was
        // not tapped.
        assertEquals(0, notifications.size());
        // The messages tab's counter must show the same number as the last badge broadcast.
        assertEquals(((TextView) main.findViewById(R.id.id_tab_messages_notify)).getText().toString(), "" + badge());
    }

    /**
     * The text extra must still equal the sent string, brackets included, while carrying exactly
     * one ImageSpan; so the single emoji code in each message is drawn as an image without
     * changing the characters.
     */
    private void assertNotification(int id, String title, String text) {
        Notification n = notifications.getNotification(id);
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        CharSequence content = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        assertEquals(text, content.toString());
        assertEquals(1, ((Spanned) content).getSpans(0, content.length(), ImageSpan.class).length);
    }

    @Test
    public void push_startsTheServiceAndSetsTheBadge_opened_clears_adSplashShowsTheFetchedAdAndItsPage() throws Exception {
        Launcher.logIn("13800000001", "123456");
        Launcher.await(() -> MyApp.getInstance().getMySharedPreference().getLastAppVersion() == 1); // the version notice
        Launcher.front(HOME);
        // A notice for user 1001 while the launcher is in front; the wait below only needs some
        // notification to exist, which the opened broadcast must later clear.
        server.postNotice(null, 0, 1001, "周五开家长会", null);
        Launcher.await(() -> notifications.size() > 0); // a notice came while not in front
        // Cleared so that started(CoreService) below can only match a start caused by the push
        // broadcast.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(MessageReceiver.ACTION_NOTIFICATION).putExtra("title", "新作业").putExtra("summary", "请查看"));
        // The broadcast's receiver runs on the main looper, so the looper is idled before checking
        // its effects.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(StayConnectedTest.started(CoreService.class));
        assertEquals(WoXiaoDbHelper.getInstance(app).getChat_ListNotifyNum(1001), badge());
        // Opening this push clears all notifications, including the notice posted above.
        app.sendBroadcast(new Intent(MessageReceiver.ACTION_NOTIFICATION_OPENED).putExtra("title", "新作业"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());

        // the opened push shows the splash: no ad yet, it asks ADIntentService for one and goes on
        Intent opened = new Intent("com.alibaba.sdk.android.push.SYSTEM_NOTIFICATION_OPENED").setPackage(app.getPackageName());
        // Both queues are emptied so the lookups below see only what the splash starts.
        shadowOf(app).clearStartedServices();
        drainStarted();
        Robolectric.buildActivity(ADWelComeActivity.class, opened).setup();
        assertNotNull(StayConnectedTest.started(CoreService.class));
        // Robolectric only records started services, so ADIntentService is built from the intent
        // the splash started and its start command is run by hand.
        Robolectric.buildService(ADIntentService.class, StayConnectedTest.started(ADIntentService.class)).create().startCommand(0, 1);
        File image = new File(MyApp.getInstance().getMySharedPreference().getAdPath() + "/welcome/ad_7.png");
        // Waits for the downloaded image file and the stored ad row, which the next splash needs.
        Launcher.await(() -> image.length() > 0 && WoXiaoDbHelper.getInstance(app).getADWelCome() != null);
        // Two seconds of looper time let the splash's timer run out, after which it moves on to
        // MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // next time the splash shows that ad; a tap opens its page, and the timer leaves it open
        ActivityController<ADWelComeActivity> splash = Robolectric.buildActivity(ADWelComeActivity.class, opened).setup();
        ImageView ad = splash.get().findViewById(R.id.adwelcome_image);
        // Up to 200 rounds, each idling 10 ms of looper time and sleeping 50 ms of real time, so
        // the background image load can finish and post to the main thread; about 10 s at most.
        for (int i = 0; i < 200 && ad.getDrawable() == null; i++) { // Picasso hands images over in 200 ms batches
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(50);
        }
        assertNotNull(ad.getDrawable());
        ad.performClick();
        Intent page = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.baseUrl() + "jxt/myop", page.getStringExtra("OPEN_URL"));
        // Four more seconds pass with nothing started: while the ad page is open, the splash's
        // timer does not move on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        Activity web = Robolectric.buildActivity(WebAppActivity.class, page).setup().get();
        web.findViewById(R.id.id_action_bar_left_imgbutton).performClick();
        // The web page's result is handed to the splash by hand, since the two activities were
        // built separately; on that result the splash starts MainActivity and finishes.
        shadowOf(splash.get()).receiveResult(page, shadowOf(web).getResultCode(), null);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    /**
     * Pops every recorded activity start, so later getNextStartedActivity calls see only new
     * starts.
     */
    private void drainStarted() {
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    /** The last count the app gave the launcher. */
    private int badge() {
        // Walks the broadcasts newest first and returns the badge_count of the latest
        // BADGE_COUNT_UPDATE; gives -1 if none was sent or the extra is missing, a value no real
        // count equals.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction())) return sent.get(i).getIntExtra("badge_count", -1);
        return -1;
    }
}
