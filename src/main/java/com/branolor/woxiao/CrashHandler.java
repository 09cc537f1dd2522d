/*
 * Installs a process-wide handler for uncaught exceptions that writes one log entry with the
 * thread name, app version, Android version, device model and full stack trace, then forwards the
 * same exception to whichever handler was the default before init. The singleton from getInstance
 * must have init called with a Context first: init both installs the handler and stores the
 * Context that uncaughtException later reads the version name from.
 */
package com.branolor.woxiao;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.branolor.woxiao.util.LogUtil;
import com.branolor.woxiao.util.ToolUtils;

/**
 * 全局未捕获异常处理：记录崩溃信息（应用版本、系统版本、堆栈），再交给系统默认的处理器结束进程。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    /**
     * Created lazily under the class lock in getInstance, so every caller gets the one handler
     * that init registers.
     */
    private static CrashHandler instance = null;
    /**
     * The handler found at init time; forwarding to it keeps the platform's normal crash
     * behaviour. When it is null the crash is only logged.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        mContext = context;
        // init may run again in the same process (a new Application in tests); never chain to itself.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mDefaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogUtil.e(TAG, "crash in thread " + thread.getName() + ", app " + ToolUtils.getAPPVersionName(mContext)
                + ", Android " + ToolUtils.getOSVersion() + " (" + Build.MODEL + ")\n" + Log.getStackTraceString(ex));
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
