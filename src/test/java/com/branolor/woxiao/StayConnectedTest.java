/*
 * Checks that the app keeps its server connection across boot, heartbeat alarms, dropped sockets,
 * a network change and screen unlock, and that a kick from the server returns the user to
 * LoginActivity. Robolectric does not run started services by itself, so CoreService and
 * GuardService are built from the intents the app started, which started() finds. The tests read
 * sizes of StubServer.received(3) and received(5) before acting and then await growth, so only new
 * messages of those two kinds count. The second test registers on the UI event bus and counts
 * MyServerEvent posts to follow the reconnect tries.
 */
package com.branolor.woxiao;

import static com.branolor.woxiao.stub.Launcher.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.branolor.woxiao.event.MyServerEvent;
import com.branolor.woxiao.event.NetworkEvent;
import com.branolor.woxiao.event.SocketEvent;
import com.branolor.woxiao.module.MyServerHandler;
import com.branolor.woxiao.net.SocketClient;
import com.branolor.woxiao.stub.Launcher;
import com.branolor.woxiao.stub.StubServer;
import com.branolor.woxiao.ui.LoginActivity;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** CoreService/GuardService, heartbeat alarm, reconnect after a drop or network change, kick-out, boot and unlock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StayConnectedTest {
    StubServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.forApp();
        Launcher.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void boot_connectsWithTheSession_heartbeat_reconnectsAfterDrop_kickReturnsToLogin_pairRestarts() throws Exception {
        Launcher.logIn("13800000002", "abc123");
        Launcher.reset(); // the phone restarts: nothing of the app runs, the session stays stored
        shadowOf(app).clearStartedServices();
        // Taken before the boot broadcast, so the entry at this index is the first connect sent
        // after boot.
        int connects = server.received(3).size();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // onStartCommand is run by hand on the service built from the boot-started intent; the
        // controller is also kept in Launcher.core.
        ServiceController<CoreService> core = Launcher.core = Robolectric.buildService(CoreService.class, started(CoreService.class)).create().startCommand(0, 1);
        await(() -> server.received(3).size() > connects);
        Map<String, Object> connect = server.received(3).get(connects);
        // Status 0 and the stored user id 1002 show that the session survived the restart.
        assertEquals(0, connect.get("status"));
        assertEquals(1002, connect.get("userID"));
        // GuardService is built from the intent that CoreService started.
        ServiceController<GuardService> guard = Robolectric.buildService(GuardService.class, started(GuardService.class)).create().startCommand(0, 1);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        await(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm heartbeat = alarms.peekNextScheduledAlarm();
        // The repeating heartbeat interval is 5 * 60 * 1000 = 300000 ms, five minutes.
        assertEquals(5 * 60 * 1000, heartbeat.interval);
        int beats = server.received(5).size();
        // Firing the alarm's PendingIntent by hand must make the app send a new kind-5 message.
        heartbeat.operation.send();
        await(() -> server.received(5).size() > beats);

        int reconnects = server.received(3).size();
        // The server closes user 1002's socket; the app must connect again with status 0.
        server.drop(0, 1002);
        await(() -> server.received(3).size() > reconnects && server.received(3).get(reconnects).get("status").equals(0));
        int onWifi = server.received(3).size(); // the phone moves from mobile data to Wi-Fi
        // Making Wi-Fi the active network and broadcasting CONNECTIVITY_ACTION must cause one more
        // connect.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> server.received(3).size() > onWifi && server.received(3).get(onWifi).get("status").equals(0));

        shadowOf(app).clearStartedServices();
        int beats2 = server.received(5).size();
        // Unlocking the screen starts CoreService and sends a heartbeat.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertNotNull(started(CoreService.class));
        await(() -> server.received(5).size() > beats2);

        Launcher.launch(); // the parent opens the app: splash, main screen (and its permission prompt)
        // After a kick, the session key is cleared and the heartbeat alarm is cancelled, so no
        // alarm stays scheduled.
        server.kick(0, 1002);
        Intent login = Launcher.nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("", MyApp.getInstance().getMySharedPreference().getSessionKey());
        assertNull(alarms.peekNextScheduledAlarm());

        paired(core.get());
        // Cleared so that started(CoreService) matches only the restart caused by the destroy
        // below.
        shadowOf(app).clearStartedServices();
        core.destroy(); // GuardService sees its loopback socket close and starts CoreService again
        core = Launcher.core = Robolectric.buildService(CoreService.class, started(CoreService.class)).create().startCommand(0, 1);
        paired(core.get());
        shadowOf(app).clearStartedServices();
        guard.destroy(); // and CoreService's listener starts GuardService again
        guard = Robolectric.buildService(GuardService.class, started(GuardService.class)).create().startCommand(0, 1);
        paired(core.get());
        core.destroy(); // its listener ends, 8909 is free again
    }

    /**
     * After a drop the socket is tried again five times, then the app stays offline
     * until the heartbeat alarm, which tries again (socketClose while offline hands over to the
     * disconnect path).
     */
    @Test
    public void reconnect_stopsAfterFiveTries_thenTheHeartbeatAlarmTriesAgain() throws Exception {
        // Listens on a free loopback port with backlog 5; the same port is bound again later to
        // see the retry.
        ServerSocket im = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        int port = im.getLocalPort();
        MyApp.getInstance().getMySharedPreference().setSessionKey("k"); // a parent is logged in
        MyServerHandler h = MyServerHandler.getInstance(app);
        // Aims the handler's client at this port, and onUse lets it connect.
        h.socketClient = new SocketClient("127.0.0.1", port, h); // a server only this test reaches
        h.onUse = true;
        // After register(this), onEvent receives every MyServerEvent that is posted.
        MyApp.getInstance().getUiEventBus().register(this);
        h.connectToServer();
        // The first connect is accepted and closed at once, and the closed port refuses the tries
        // that follow.
        im.accept().close();
        im.close(); // the server goes away
        // Waits for each try in turn: a SocketEvent with what 1 marks a try, and a NetworkEvent
        // with what 0 ends each wait early if the app has gone offline.
        for (int n = 1; n <= 5; n++) {
            final int tries = n;
            await(() -> count(SocketEvent.class, 1) == tries || count(NetworkEvent.class, 0) > 0);
        }
        await(() -> count(NetworkEvent.class, 0) > 0);
        // Exactly five tries, none after going offline.
        assertEquals(5, count(SocketEvent.class, 1));

        // The port is bound again with a 10 s accept timeout, so a missing retry fails with a
        // timeout instead of hanging.
        try (ServerSocket back = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
            back.setSoTimeout(10000);
            // The alarm action, aimed at MyBroadcastReceiver, is what makes the offline app try
            // once more.
            app.sendBroadcast(new Intent("com.ymtx.xueyou.alarm").setClass(app, MyBroadcastReceiver.class));
            shadowOf(Looper.getMainLooper()).idle();
            back.accept().close();
        } finally {
            // Closes the client even when an assert fails, so its socket does not outlive the
            // test.
            h.closeConnectServer();
        }
    }

    /**
     * CopyOnWriteArrayList lets onEvent add while count() iterates, without a
     * ConcurrentModificationException.
     */
    private final List<MyServerEvent> events = new CopyOnWriteArrayList<>();

    public void onEvent(MyServerEvent e) {
        events.add(e);
    }

    /**
     * Counts the events of the given class whose getWhat equals what.
     */
    private int count(Class<?> type, int what) {
        return (int) events.stream().filter(e -> type.isInstance(e) && e.getWhat() == what).count();
    }

    /** Waits until GuardService has connected to CoreService on 8909. */
    private static void paired(CoreService core) throws Exception {
        // guardSocket is private, so it is read by reflection; setAccessible makes
        // IllegalAccessException unexpected, and it is rethrown as an AssertionError.
        Field socket = CoreService.class.getDeclaredField("guardSocket");
        socket.setAccessible(true);
        await(() -> {
            try {
                return socket.get(core) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Waits for the app to start a service of the given class; returns its intent. */
    static Intent started(Class<?> type) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Up to 200 rounds of idling plus a 50 ms sleep, about 10 s; each round pops the whole
        // started-service queue, so intents of other classes popped on the way are lost to later
        // calls.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null)
                if (intent.getComponent().getClassName().equals(type.getName())) return intent;
            Thread.sleep(50);
        }
        // null after the timeout; callers either assert on it or build a service from it.
        return null;
    }

}
