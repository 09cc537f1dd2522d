package com.branolor.woxiao.net;

import static com.branolor.woxiao.stub.Launcher.await;
import static org.junit.Assert.assertTrue;

import com.branolor.woxiao.protocol.Exit;
import com.branolor.woxiao.protocol.Login;
import com.branolor.woxiao.protocol.PacketHead;
import com.branolor.woxiao.stub.StubServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A packet queued as the socket closes is dropped, and the next connection sends. */
@RunWith(RobolectricTestRunner.class)
public class SocketClientTest implements SocketClient.SocketClientListener, SocketClient2.SocketClientListener {
    /**
     * Messages are added from the client's reader thread while the test streams the list.
     */
    private final List<byte[]> received = new CopyOnWriteArrayList<>();

    @Test
    public void packetQueuedAsTheSocketCloses_blocksNoLaterSend_andTheNextConnectionLogsIn() throws Exception {
        StubServer server = new StubServer().start(0, 0); // its own, so the app's address settings stay as they are
        SocketClient client = new SocketClient("127.0.0.1", server.imPort(), this);
        new Thread(client).start();
        await("connected", () -> client.isOnLine);
        // Holding the bufferList monitor makes the queued Exit and the Close one step for any
        // thread that locks the same list.
        synchronized (client.bufferList) { // a logout: Exit queued, then the socket closed under it
            client.send(new Exit("00000000-0000-0000-0000-000000000000").getBytes());
            client.Close();
        }
        Thread.sleep(1000); // the sender thread meets the closed socket
        // The same client object is run again on a new thread; the test checks it has not kept the
        // dropped packet.
        new Thread(client).start();
        await("reconnected", () -> client.isOnLine);
        // Sending on another thread with a 2 s limit turns a send that blocks into a
        // TimeoutException instead of a hung test.
        CompletableFuture<Boolean> sent = CompletableFuture.supplyAsync(() -> client.send(new Login("13800000001", "123456", "test", 1, 0).getBytes()));
        assertTrue(sent.get(2, TimeUnit.SECONDS));
        // Command 2 is the login response.
        await("login answered", () -> received.stream().anyMatch(p -> new PacketHead(p).getCommandID() == 2));
        client.Close();
        server.stop();
    }

    /** A packet whose head comes in two reads (as TCP may split it) is taken whole, on the same connection. */
    @Test
    public void headInTwoReads_isTakenWhole() throws Exception {
        try (ServerSocket im = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            SocketClient client = new SocketClient("127.0.0.1", im.getLocalPort(), this);
            new Thread(client).start();
            try (Socket s = im.accept()) {
                OutputStream out = s.getOutputStream();
                byte[] beat = new PacketHead(0, 5, 1).getBytes(); // a heartbeat answer
                // Two bytes, a flush and a 300 ms pause make the client's first read return only
                // part of the head.
                out.write(beat, 0, 2);
                out.flush();
                Thread.sleep(300);
                out.write(beat, 2, beat.length - 2);
                await("answer", () -> received.size() == 1);
                // A split head must not be taken as a broken connection.
                assertTrue(client.isOnLine);
            }
            client.Close();
        }
    }

    /** SocketClient2: connect, its answers are read; a packet queued as its socket fails blocks no send after connecting again. */
    @Test
    public void client2_connectsAndReads_andAFailedWriteBlocksNoLaterSend() throws Exception {
        // Only the side effect is needed: the app's address settings now point at a new stub
        // server.
        StubServer.forApp(); // SocketClient2 takes the app's address settings
        SocketClient2 client = SocketClient2.getInstance(RuntimeEnvironment.getApplication(), this);
        client.connect();
        client.send(new Login("13800000001", "123456", "test", 1, 0).getBytes());
        await("login answered", () -> received.size() == 1);
        // The socket field is private, so reflection is needed to close it under the client.
        Field socket = SocketClient2.class.getDeclaredField("socket");
        socket.setAccessible(true);
        synchronized (client.bufferList) { // Exit queued, then the socket fails under it
            client.send(new Exit("00000000-0000-0000-0000-000000000000").getBytes());
            ((Socket) socket.get(client)).close();
        }
        Thread.sleep(1000); // the sender thread meets the closed socket
        client.connect();
        client.send(new Login("13800000001", "123456", "test", 1, 0).getBytes());
        await("answered again", () -> received.size() == 2 && new PacketHead(received.get(1)).getCommandID() == 2);
        ((Socket) socket.get(client)).close();
    }

    @Override
    public void onSocketClientMessageRecv(byte[] messages) {
        // Serves both listener interfaces; the tests count and inspect these packets.
        received.add(messages);
    }

    @Override
    public void onSocketClientConnected() {
    }

    @Override
    public void onSocketClientDisconnect() {
    }

    @Override
    public void onSocketClientException(String error) {
    }
}
