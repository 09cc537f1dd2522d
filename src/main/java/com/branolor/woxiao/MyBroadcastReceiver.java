/*
 * Handles system and alarm broadcasts that keep the background connection alive. Boot starts
 * CoreService. The app's alarm starts CoreService too, then either probes the server or drops the
 * socket, depending on how long ago the last message was stored. Unlocking the screen and
 * installing or removing a package restart the service when it is not running and send a probe. A
 * wake lock is held for the whole of onReceive.
 */
package com.branolor.woxiao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.branolor.woxiao.module.MyServerHandler;
import com.branolor.woxiao.util.DateUtils;
import com.branolor.woxiao.util.LogUtil;
import com.branolor.woxiao.util.ServiceStatesManager;
import com.branolor.woxiao.util.WakeLockManager;

import java.util.Date;

public class MyBroadcastReceiver extends BroadcastReceiver {

    private Context mContext;
    private MyServerHandler myServerHandler = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // 获取电源管理器对象
        WakeLockManager.getInstance(context).acquireWakeLock();

        // Obtained from the shared handler instance on each broadcast.
        myServerHandler = MyServerHandler.getInstance(context.getApplicationContext());

        if (null != intent) {
            LogUtil.e("MyBroadcastReceiver", intent.getAction().toString());
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                Intent sevice = new Intent(mContext, CoreService.class);
                mContext.startService(sevice);
                LogUtil.e("MyBroadcastReceiver", "Runing Service");
            } else if (intent.getAction().equals(Constants.ALARMSERVICE)) {
                activtyService(context);

                // An empty value means no message time has been stored, so only a probe is sent.
                String lastDateStr = myServerHandler.myApp.getMySharedPreference().getLastMessageTime().trim();

                if ("".equals(lastDateStr)) {
                    myServerHandler.send_Ative_Test();
                } else {
                    // The current time is formatted and parsed back in the stored pattern, which
                    // drops milliseconds, so both dates compare at whole seconds.
                    Date nowDate = DateUtils.getStringToDate(DateUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
                    Date lastDate = DateUtils.getStringToDate(lastDateStr, "yyyy-MM-dd HH:mm:ss");

                    // Whole minutes, truncated: from 10:00:00 to 10:07:30 is 450000 ms, giving 7,
                    // so the socket is closed; from 10:00:00 to 10:05:59 gives 5, which is not
                    // above 5, so a probe is sent.
                    long timeRnage = (nowDate.getTime() - lastDate.getTime()) / 60000;
                    if (timeRnage > 5) {
                        LogUtil.d("BroadcastReceiver", "ALARMSERVICE reconnect......");
                        // Drops the socket instead of probing once no message has been stored for
                        // more than five minutes.
                        myServerHandler.socketClient.socketClose();
                    } else {
                        myServerHandler.send_Ative_Test();
                    }
                }


            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                Log.e("定时器", "解锁");
                // 用户按亮手机的
                if (!ServiceStatesManager.isServiceRunning(context)) {
                    activtyService(context);
                }
                myServerHandler.send_Ative_Test();
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                // 安装应用程序
                if (!ServiceStatesManager.isServiceRunning(context)) {
                    activtyService(context);
                }
                myServerHandler.send_Ative_Test();
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent
                    .getAction())) {
                // 卸载应用程序
                if (!ServiceStatesManager.isServiceRunning(context)) {
                    activtyService(context);
                }
                myServerHandler.send_Ative_Test();
            }
        }
        WakeLockManager.getInstance(context).releaseWakeLock();
    }

    /**
     * Starts CoreService through ServiceStatesManager.
     */
    private void activtyService(Context context) {
        ServiceStatesManager.startService(context, CoreService.class);
    }
}
