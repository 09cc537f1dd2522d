/*
 * Drives MyServerHandler against a local StubServer through the app's UI event bus, with this test
 * object as a subscriber. Each test asks the handler to connect. When the socket reports it is up,
 * onEvent sends either a typed login or a session-key Connect, and the login status comes back as
 * a ServerEvent with what 0. The tests then check shared preferences, the database, and what the
 * stub server recorded, grouped by command number. Replies arrive on other threads, so every check
 * polls through Launcher.await.
 */
package com.branolor.woxiao.module;

import static com.branolor.woxiao.stub.Launcher.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;


import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.MySharedPreference;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.entity.Chat_HistoryEntity;
import com.branolor.woxiao.entity.HomeWorkEntity;
import com.branolor.woxiao.event.MyServerEvent;
import com.branolor.woxiao.event.ServerEvent;
import com.branolor.woxiao.event.SocketEvent;
import com.branolor.woxiao.net.SocketClient;
import com.branolor.woxiao.protocol.IM_Submit;
import com.branolor.woxiao.protocol.Login;
import com.branolor.woxiao.protocol.Login_Resp;
import com.branolor.woxiao.protocol.MsgFMTdeclare;
import com.branolor.woxiao.stub.Launcher;
import com.branolor.woxiao.stub.StubServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 登录、启动数据、聊天、作业：经由 MyServerHandler 连接本机替身服务器 */
@RunWith(RobolectricTestRunner.class)
public class MyServerHandlerTest {
    /**
     * Built in the static initializer so it exists before any app configuration reads its
     * addresses. It is shared by every test in the class, so counts from received() are compared
     * against a snapshot taken earlier, not against zero.
     */
    static final StubServer server;

    static { // before Constants is loaded: its addresses point at this server
        try {
            server = StubServer.forApp();
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped; the class then fails to load and every test errors.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Added to on the thread that delivers bus events and read by await lambdas on the test
     * thread, hence a copy-on-write list.
     */
    private final List<MyServerEvent> events = new CopyOnWriteArrayList<>();
    private MySharedPreference sp;
    private MyServerHandler h;
    private WoXiaoDbHelper db;
    /**
     * Set only by login(); while mobile is null, as in a fresh test instance, onEvent sends a
     * session-key Connect instead of a typed login.
     */
    private String mobile, pwd;
    /**
     * Stays -1 until the login ServerEvent arrives, so a test can tell whether contacts were
     * stored before the login was announced.
     */
    private int teachersAtLogin = -1;

    @Before
    public void setUp() throws Exception {
        MyApp app = MyApp.getInstance();
        sp = app.getMySharedPreference();
        String dir = app.getFilesDir().getPath();
        sp.setAppSDCardPath(dir);
        sp.setAppIconPath(dir + "/icon");
        Launcher.reset();
        h = MyServerHandler.getInstance(app);
        db = WoXiaoDbHelper.getInstance(app);
        // This registration is what routes events to onEvent; tearDown unregisters it so only the
        // current test instance receives events.
        app.getUiEventBus().register(this);
    }

    @After
    public void tearDown() {
        // The handler comes from getInstance and is shared across tests, so its connection is
        // closed to start the next test disconnected.
        h.closeConnectServer();
        MyApp.getInstance().getUiEventBus().unregister(this);
    }

    /** Once connected: a typed login as LoginActivity sends, else Connect with the stored key as CoreService does. */
    public void onEvent(MyServerEvent e) {
        events.add(e);
        // what 0 on a ServerEvent carries the login result; the teacher count is read at that
        // moment.
        if (e instanceof ServerEvent && e.getWhat() == 0) teachersAtLogin = db.getContacts_TeacherList(sp.getUserID()).size();
        // what 0 on a SocketEvent is taken as "connected", so the login only goes out once the
        // socket is up.
        if (e instanceof SocketEvent && e.getWhat() == 0) {
            if (mobile != null) h.login(mobile, pwd);
            else h.login_Connect(sp.getSessionKey());
        }
    }

    @Test
    public void login_storesSessionAndUser_andStartupFetchesLandInDb() throws Exception {
        // Earlier command-36 records may come from other tests on the shared server; the new one
        // is expected at index readied.
        int readied = server.received(36).size();
        assertEquals(0, login("13800000001", "123456"));
        assertEquals(1001, sp.getUserID());
        assertEquals(36, sp.getSessionKey().length());
        // The user row's key is trimmed before comparing, since it may be stored padded.
        assertEquals(sp.getSessionKey(), db.getUsers(1001).getSession_Key().trim());
        assertEquals("语文", db.getCourse(1).getCourseName());
        assertEquals("张妈妈", db.getUsers(1001).getNickName());
        assertEquals("13800000001", sp.getLoginName());
        assertEquals(2, db.getContacts_TeacherList(1001).size());
        assertEquals(2, teachersAtLogin); // stored before the login was announced
        await("TerminalReadied", () -> server.received(36).size() > readied);
        assertEquals(1001, server.received(36).get(readied).get("userID"));
    }

    @Test
    public void chatFromAnotherParent_fetchesTheContact_isStoredAndAcked_andSendingReachesTheServer() throws Exception {
        login("13800000001", "123456");
        // Parent 1002 logs in on a separate socket and sends to 1001, so the handler receives it
        // as a delivered message.
        submitAs("13800000002", "abc123", 1001, "明天见");
        await("chat stored", () -> db.getChat_History_Count(1001, 1002, 0) == 1);
        Chat_HistoryEntity c = db.getChat_HistoryList(1001, 1002, 0, 0).get(0);
        assertEquals("明天见", c.getMSG());
        // InOut 1 marks the stored message as incoming.
        assertEquals(1, c.getInOut());
        assertEquals("李爸爸", db.getFamilyUserName(1001, 1002)); // fetched (cmd 5) before the message was taken
        // Two command-16 acks are expected for this message ID: status 0 once it is stored, and
        // also one with status 1.
        await("ack 0", () -> acks(16, c.getMsg_ID(), 0));
        assertTrue(acks(16, c.getMsg_ID(), 1));
        // A ServerEvent with what 8 carries the stored chat entity.
        assertEquals("明天见", ((Chat_HistoryEntity) awaitServerEvent(8).getObj()).getMSG());

        // The server's record must name the logged-in user 1001 as sender and 2001 as target.
        h.send_IM_Submit(1, 2001, "收到");
        await("submit", () -> server.received(13).stream().anyMatch(r -> "收到".equals(r.get("text"))
                && Integer.valueOf(2001).equals(r.get("targetID")) && Integer.valueOf(1001).equals(r.get("userID"))));
    }

    @Test
    public void homeworkFromTeacher_isStoredAndAcked() throws Exception {
        login("13800000001", "123456");
        // postHomework returns a list of message IDs; only the first is followed.
        long id = server.postHomework(2001, 301, 2, "完成练习册第5页", 501, null).get(0);
        await("homework", () -> db.checkMsgID_Homework(1001, id));
        HomeWorkEntity w = db.getHomeWorkList(1001).stream().filter(x -> x.getMsg_ID() == id).findFirst().get();
        assertEquals("完成练习册第5页", w.getContent());
        assertEquals("数学", w.getCourseName());
        assertEquals(2001, w.getTeacherID());
        // Homework is acknowledged on command 18, with status 0.
        await("ack 18", () -> acks(18, id, 0));
    }

    @Test
    public void wrongPassword_postsItsStatus_andDropsTheConnection() throws Exception {
        // A wrong password yields status 3; the handler must then drop the socket and leave no
        // session key.
        assertEquals(3, login("13800000001", "654321"));
        assertFalse(h.socketClient.isOnLine);
        assertEquals("", sp.getSessionKey());
    }

    @Test
    public void unknownSessionOnConnect_clearsTheSession() throws Exception {
        sp.setSessionKey("00000000-0000-0000-0000-000000000000");
        sp.setUserID(1001);
        // No credentials are set, so onEvent answers the connection with a Connect carrying the
        // stored key.
        h.connectToServer();
        ServerEvent e = awaitServerEvent(1);
        // Any non-zero status counts as rejected, and the stored key and user ID must both be
        // wiped.
        assertNotEquals(0, e.getObj());
        assertEquals("", sp.getSessionKey());
        assertEquals(0, sp.getUserID());
        assertFalse(h.socketClient.isOnLine);
    }

    /** Heartbeats the server answers keep the connection, beat after beat. */
    @Test
    public void answeredHeartbeats_keepTheConnection() throws Exception {
        login("13800000001", "123456");
        h.onUse = true;
        int beats = server.received(5).size();
        for (int n = 1; n <= 4; n++) {
            // Expected heartbeat total after beat n; for example, with 3 earlier heartbeats, beat
            // 4 must bring the count to 7.
            int sent = beats + n;
            h.send_Ative_Test();
            await("beat " + n, () -> server.received(5).size() == sent);
            // Pauses so the server's answer is read before the next beat is sent.
            Thread.sleep(100); // its answer is read
        }
    }

    /** A network change and a dropped socket that connect at the same time open one connection. */
    @Test
    public void twoConnectsAtOnce_openOneConnection() throws Exception {
        // With a backlog of 5, connections complete even before accept is called, so the test can
        // count them afterwards.
        try (ServerSocket im = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // Points the handler at this bare socket instead of the stub server.
            h.socketClient = new SocketClient("127.0.0.1", im.getLocalPort(), h);
            Thread other = new Thread(h::connectToServer);
            other.start();
            // Races the second thread's connect with one on the test thread.
            h.connectToServer();
            other.join();
            try (Socket first = im.accept()) {
                im.setSoTimeout(1500);
                // After one connection is accepted, a second accept must time out within 1.5 s,
                // proving only one connect got through.
                assertThrows(SocketTimeoutException.class, im::accept);
            }
        }
    }

    /**
     * Stores the credentials for onEvent, connects, then returns the status from the first what-0
     * ServerEvent.
     */
    private int login(String mobile, String pwd) throws Exception {
        this.mobile = mobile;
        this.pwd = pwd;
        h.connectToServer();
        return (Integer) awaitServerEvent(0).getObj();
    }

    /**
     * Waits for a ServerEvent with the given what and returns the earliest one in the list.
     */
    private ServerEvent awaitServerEvent(int what) throws Exception {
        await("ServerEvent " + what, () -> events.stream().anyMatch(e -> e instanceof ServerEvent && e.getWhat() == what));
        return (ServerEvent) events.stream().filter(e -> e instanceof ServerEvent && e.getWhat() == what).findFirst().get();
    }

    /**
     * Records hold boxed values, so the ID and status are boxed to compare with equals.
     */
    private static boolean acks(int cmd, long msgID, int status) {
        for (Map<String, Object> r : server.received(cmd))
            if (Long.valueOf(msgID).equals(r.get("msgID")) && Integer.valueOf(status).equals(r.get("status"))) return true;
        return false;
    }

    /** Another parent on its own socket: logs in, submits one text message to a parent. */
    private static void submitAs(String mobile, String pwd, int to, String text) throws Exception {
        try (Socket s = new Socket("127.0.0.1", server.imPort())) {
            s.getOutputStream().write(new Login(mobile, pwd, "test", 1, 0).getBytes());
            DataInputStream in = new DataInputStream(s.getInputStream());
            // A packet's first int is its total length, counting these 4 bytes.
            int len = in.readInt();
            // The length is written back at the front of the buffer, so Login_Resp receives the
            // whole packet; the rest is read in after it.
            byte[] p = ByteBuffer.allocate(len).putInt(len).array();
            in.readFully(p, 4, len - 4);
            String key = new Login_Resp(p).getSession_Key();
            s.getOutputStream().write(new IM_Submit(0, 0, key, to, MsgFMTdeclare.MessageFormate.UTF8, text, "", "").getBytes());
            // Waits for the server to record the text before the try block closes the socket.
            await("submitted", () -> server.received(13).stream().anyMatch(r -> text.equals(r.get("text"))));
        }
    }

}
