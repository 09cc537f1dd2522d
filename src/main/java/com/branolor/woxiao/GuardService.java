/*
 * Peer of CoreService in a two-service keep-alive. Its thread connects to CoreService's listener
 * on loopback port 8909, waits on that connection, and starts CoreService again once CoreService
 * closes it. onStartCommand launches the thread and CoreService together. onDestroy shuts the
 * connection so that CoreService's side sees the close and restarts this service.
 */
package com.branolor.woxiao;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.branolor.woxiao.util.LogUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

public class GuardService extends Service {

    private final String TAG = "GuardService";
    private Socket guardSocket;
    private Thread guardThread;

    public GuardService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d(TAG, "onCreate");
        // Created but not started; the first onStartCommand finds it not alive and launches a
        // replacement.
        if (guardThread == null) {
            guardThread = new Thread(new GuardServiceSocket());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogUtil.d(TAG, "onStart");

        if (guardThread != null && !guardThread.isAlive()) {

            Intent intent2Service = new Intent(GuardService.this, CoreService.class);

            guardThread = new Thread(new GuardServiceSocket());
            guardThread.start();

            // Makes sure the listener exists for the thread to connect to.
            startService(intent2Service);
        }
        return 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        try {
            // A local copy, as the listener thread closes and clears guardSocket once the peer closes.
            Socket socket = guardSocket;
            if (socket != null && socket.isConnected()) {
                socket.shutdownOutput();
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    class GuardServiceSocket extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                while (true) {
                    // The two-second wait before each connect gives CoreService's listener time to
                    // bind after both services are started.
                    sleep(2000);
                    // If nothing listens on 8909 the connect throws, the catch below runs, and the
                    // thread stays ended until the next onStartCommand starts a new one.
                    guardSocket = new Socket("127.0.0.1", 8909);
                    InputStreamReader reader = new InputStreamReader(guardSocket.getInputStream());

                    int re = 0;
                    // CoreService writes nothing, so read returns only when CoreService shuts down
                    // or closes its side, giving -1.
                    do {
                        LogUtil.d(TAG, "GuardServiceSocket reading...");
                        re = reader.read();
                    } while (re > 0);
                    guardSocket.close();
                    guardSocket = null;

                    LogUtil.d(TAG, "GuardServiceSocket Break--------------");

                    Intent intent2Service = new Intent(GuardService.this, CoreService.class);
                    // CoreService closed the connection, so it is started again before the next
                    // pass reconnects.
                    startService(intent2Service);
                }
            } catch (Exception err) {
                LogUtil.d(TAG, "GuardServiceSocket err:" + err.getMessage());
                try {
                    if (guardSocket != null) {
                        guardSocket.close();
                    }
                } catch (IOException e1) {

                }
                guardSocket = null;
            }
        }
    }
}
