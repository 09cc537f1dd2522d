/*
 * Checks the conversation list on the main screen's messages tab for parent 1002. The StubServer
 * pushes a chat, a homework and a publication. The TaskService that the app starts is caught and
 * run by hand. After that, four rows are present: the notice, the teacher, the homework subject
 * and the subscriptions. The test checks each row's badge, what each row opens, deletion by long
 * press and confirmation, that deleted rows stay gone after a reload, and the network banner on
 * connectivity broadcasts. The helpers lay out the list before reading rows, and they simulate a
 * real long press with timed touch events.
 */
package com.branolor.woxiao.ui;

import static com.branolor.woxiao.stub.Launcher.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.branolor.woxiao.R;
import com.branolor.woxiao.TaskService;
import com.branolor.woxiao.stub.Launcher;
import com.branolor.woxiao.stub.StubServer;
import com.branolor.woxiao.ui.subscription.SubscriptionsActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Conversation list: the messages tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesFragmentTest {
    StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.forApp();
        Launcher.reset();
    }


    /** The row (laid out by the list) whose title is the given text, or null. */
    static View row(ListView list, String title) {
        // Measuring and laying out first makes the list create child rows for its current adapter;
        // otherwise the children can be missing or stale.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (title.equals(((TextView) v.findViewById(R.id.id_item_messages_title)).getText().toString())) return v;
        }
        return null;
    }

    /** Lays a view out at 720 x 1280 px, as the phone's screen would. */
    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 1280);
    }

    static String badge(View row) {
        TextView n = row.findViewById(R.id.id_item_messages_notifly);
        // Gives an empty string when the badge is hidden, so "1" means visible with the count 1.
        return n.getVisibility() == View.VISIBLE ? n.getText().toString() : "";
    }

    static String opens(View row) throws InterruptedException {
        row.performClick();
        // The class of the screen the click started; nextStarted consumes it, so calls do not see
        // each other's screens.
        return Launcher.nextStarted().getComponent().getClassName();
    }

    /** A finger held on the row past the long-press time, then lifted (the screens started before are dropped). */
    public static void hold(View row) {
        // Cleared so that, after the press, an empty queue proves that the long press opened no
        // screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a drawn screen
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The long-press check is posted when the finger goes down, so idling past the timeout
        // plus 100 ms fires it while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // The up event keeps the down time t, so the view treats it as the end of the same
        // gesture.
        row.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void delete(View row) {
        hold(row);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()); // the dialog, no screen behind it
        // Confirming the dialog deletes the row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowsOfEachKind_comeLive_openTheirScreens_andDelete() throws Exception {
        MainActivity main = Launcher.logIn("13800000002", "abc123");
        ListView list = main.findViewById(R.id.id_messages_listview);
        // Old service starts are dropped, so the poll below only sees services started after this
        // point.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        // the notice row: the version notice of this first start (UpdateManager, event 4)
        server.sendChat(2001, 1002, "明天见", null);                   // event 8
        server.postHomework(2002, 301, 2, "口算二十题", 502, null);     // event 3
        server.publish("f812b67e-1b4f-43d3-af91-a3fc32993dbc", "校运会", "下周举行"); // command 66
        Intent[] task = new Intent[1];
        // getNextStartedService removes each entry it returns; any service that is not TaskService
        // is skipped, and the match is kept in a one-element array because the lambda cannot
        // assign a local.
        await(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(TaskService.class.getName())) task[0] = started;
            return task[0] != null;
        });
        // The service is created and sent one start command (flags 0, start id 1) by hand, since
        // Robolectric does not run started services.
        Robolectric.buildService(TaskService.class, task[0]).create().startCommand(0, 1); // event 11
        // Four rows, with the subscriptions row drawn, shows that every pushed event has arrived.
        await(() -> list.getAdapter().getCount() == 4 && row(list, "资讯号") != null);

        assertEquals("1", badge(row(list, "陈老师")));
        assertEquals("1", badge(row(list, "数学")));
        assertEquals("1", badge(row(list, "通知")));
        // For subscriptions only the badge's visibility is checked, not its count.
        assertEquals(View.VISIBLE, row(list, "资讯号").findViewById(R.id.id_item_messages_notifly).getVisibility());
        assertEquals("明天见", ((TextView) row(list, "陈老师").findViewById(R.id.id_item_messages_content)).getText().toString());

        assertEquals(ChatActivity.class.getName(), opens(row(list, "陈老师")));
        assertEquals(HomeworkDetailForList.class.getName(), opens(row(list, "数学")));
        assertEquals(MessageDetailForList.class.getName(), opens(row(list, "通知")));
        assertEquals(SubscriptionsActivity.class.getName(), opens(row(list, "资讯号")));

        delete(row(list, "通知"));
        delete(row(list, "陈老师"));
        // Two rows left after the notice and chat rows are deleted.
        assertEquals(2, list.getAdapter().getCount());
        server.postHomework(2002, 301, 1, "背课文", 502, null);          // a refresh from the database
        // The new homework rebuilds the list from the database; the two deleted rows must not come
        // back with it.
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(null, row(list, "通知"));
        assertEquals(null, row(list, "陈老师"));

        // the network state: lost, then back (the reconnect is the core service's)
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored after the outage.
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        TextView network = main.findViewById(R.id.id_messages_tv_network);
        shadowOf(cm).setActiveNetworkInfo(null);
        // A null active network, then the broadcast, makes the tab show the unavailable banner.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> network.getVisibility() == View.VISIBLE);
        assertEquals("网络不可用...", network.getText().toString());
        shadowOf(cm).setActiveNetworkInfo(mobile);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The banner hides once the network is back; reconnecting is left to the core service.
        await(() -> network.getVisibility() == View.GONE);
        assertEquals(View.GONE, network.getVisibility());
    }
}
