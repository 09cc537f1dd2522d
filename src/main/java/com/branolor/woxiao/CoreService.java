/*
 * Runs a background service that keeps the app's server session going and pairs with GuardService
 * over a loopback socket so that each restarts the other. onCreate registers on the service event
 * bus and, when a session key is stored, logs in and connects through the shared MyServerHandler.
 * onEvent then reacts to the socket and server events posted on that bus. onStartCommand starts a
 * listener thread on port 8909 together with GuardService, which connects to it. When that
 * connection ends the listener starts GuardService again, and onDestroy closes both sockets so
 * GuardService notices.
 */
package com.branolor.woxiao;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.branolor.woxiao.event.MyServerEvent;
import com.branolor.woxiao.event.ServerEvent;
import com.branolor.woxiao.event.SocketEvent;
import com.branolor.woxiao.module.MyServerHandler;
import com.branolor.woxiao.util.LogUtil;
import com.branolor.woxiao.util.WakeLockManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class CoreService extends Service {

    private final String TAG = "CoreService";
    /**
     * Connection that GuardService opened to the listener; the listener thread sets it and
     * onDestroy reads it, and it is null while none is open.
     */
    private Socket guardSocket;
    /**
     * Created in onCreate but only started by onStartCommand, which replaces it whenever it is not
     * running.
     */
    private Thread guardThread;
    /**
     * Listening socket on port 8909, opened by the listener thread and closed either by onDestroy
     * or by the thread's own error path.
     */
    private ServerSocket serverSocket;

    private MyApp myApp;
    private MyServerHandler myServerHandler;

    public CoreService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        myApp = MyApp.getInstance();

        // The thread made here is never started, so the first onStartCommand finds it not alive
        // and replaces it with a started one.
        if (guardThread == null) {
            guardThread = new Thread(new CoreServiceSocket());
        }

        myServerHandler = MyServerHandler.getInstance(getApplicationContext());
        // Registering before the login below lets this instance receive the SocketEvent and
        // ServerEvent that the connection posts back.
        myApp.getServiceEventBus().register(this);

        // Only a stored, non-empty session key leads to a connection; without one the service just
        // waits for events.
        if (!myApp.getMySharedPreference().getSessionKey().equals("")) {
            LogUtil.e(TAG, "Service connectToServer ");
            // Runs under MyServerHandler.threadLock, so the flag, the login check and the connect
            // do not interleave with other code that takes the same lock.
            synchronized (MyServerHandler.threadLock) {
                MyServerHandler.getInstance(this).onUse = true;
                // A socket that came up before this service listened posted its SocketEvent(0)
                // unheard, so the stored session is sent here.
                if (myServerHandler.socketClient.isOnLine && !myServerHandler.socketClient.isAuth) {
                    myServerHandler.login_Connect(myApp.getMySharedPreference().getSessionKey());
                }
                myServerHandler.connectToServer();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A thread from onCreate that was never started also counts as not alive, so the first
        // start launches the listener and GuardService; later starts do nothing while the listener
        // runs.
        if (guardThread != null && !guardThread.isAlive()) {
            LogUtil.e(TAG, "CoreService onStart");
            Intent serverIntent = new Intent(this, GuardService.class);
            // CoreServiceSocket is a Thread subclass, but here it serves only as the Runnable of a
            // new Thread.
            guardThread = new Thread(new CoreServiceSocket());
            guardThread.start();
            startService(serverIntent);
        }
        // 0 is Service.START_STICKY_COMPATIBILITY.
        return 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Closing the listening socket ends a listener thread waiting in accept and frees 8909.
            if (serverSocket != null) {
                serverSocket.close();
            }
            // Shutting down this service's side ends the read loop in GuardService, which then
            // starts CoreService again.
            // A local copy, as the listener thread closes and clears guardSocket once the peer closes.
            Socket socket = guardSocket;
            if (socket != null && socket.isConnected()) {
                socket.shutdownOutput();
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After this the bus no longer calls onEvent on the destroyed instance.
        myApp.getServiceEventBus().unregister(this);
    }

    /**
     * Called by the service event bus for each MyServerEvent; a wake lock is held while the event
     * is handled, so the device stays awake for any login it triggers.
     */
    public void onEvent(MyServerEvent event) {
        WakeLockManager.getInstance(myApp.getApplicationContext()).acquireWakeLock();
        if (event instanceof SocketEvent) {
            LogUtil.e(TAG, "onEventBackgroundThread SocketEvent what is " + event.what);
            SocketEvent som = (SocketEvent) event;
            switch (som.getWhat()) {
                // What 0 means the socket is up, so the stored session key, if there is one, is
                // sent to log in.
                case 0:
                    if (!myApp.getMySharedPreference().getSessionKey().equals("")) {
                        myServerHandler.login_Connect(myApp.getMySharedPreference().getSessionKey());
                    }
                    break;
                case 1:
                    LogUtil.d(TAG, getString(R.string.sockent_disconnect));
                    break;
                case 2:
                    LogUtil.d(TAG, som.getMsg());
                    break;
                default:
                    LogUtil.d(TAG, getString(R.string.sockent_disconnect));
                    break;
            }
        } else if (event instanceof ServerEvent) {
            ServerEvent som = (ServerEvent) event;
            switch (som.getWhat()) {
                case ServerEvent.SERVER_CONNECT:
                    // The event object carries the login result as numeric text: 0 is logged as
                    // success and anything else as failure, while a non-numeric value throws
                    // NumberFormatException.
                    int connectResult = Integer.valueOf(som.getObj().toString()).intValue();
                    if (connectResult == 0) {
                        LogUtil.e(TAG, "ConnectLogin 登录成功");
                    } else {
                        LogUtil.e(TAG, "ConnectLogin 登录失败");
                    }
                    break;
                default:
                    break;
            }
            LogUtil.e(TAG, "onEventBackgroundThread ServerEvent what is " + event.what);
        }
        WakeLockManager.getInstance(myApp.getApplicationContext()).releaseWakeLock();
    }

    /**
     * Listener body: it accepts one GuardService connection at a time, waits until that connection
     * is closed, then starts GuardService again.
     */
    class CoreServiceSocket extends Thread {

        @Override
        public void run() {
            super.run();
            Intent serverIntent = new Intent(CoreService.this, GuardService.class);

            // A failure here is ignored so that the loop below tries binding once more; if that
            // attempt also fails, the thread ends through the catch.
            try {
                serverSocket = new ServerSocket(8909);
            } catch (IOException ex) {
            }
            try {
                while (true) {
                    if (serverSocket == null) {
                        serverSocket = new ServerSocket(8909);
                    }
                    // Blocks until GuardService connects; closing serverSocket in onDestroy makes
                    // this throw and ends the thread.
                    guardSocket = serverSocket.accept();
                    InputStreamReader reader = new InputStreamReader(guardSocket.getInputStream());
                    LogUtil.d(TAG, "CoreServiceSocket reading.....");
                    int re = 0;
                    // GuardService never writes, so read blocks until its side closes and returns
                    // -1; a NUL character would also end the loop.
                    do {
                        re = reader.read();
                    } while (re > 0);
                    guardSocket.close();
                    guardSocket = null;

                    LogUtil.d(TAG, "CoreServiceSocket Break--------------");
                    // Reaching here means GuardService closed its end; if it is still running,
                    // startService only delivers another start command.
                    startService(serverIntent);
                }
            } catch (Exception err) {

                LogUtil.e(TAG, "CoreServiceSocket  err:" + err.getMessage());
                try {
                    if (serverSocket != null) {
                        serverSocket.close();
                    }
                } catch (IOException e1) {
                }
                serverSocket = null;
            }
        }
    }

}
