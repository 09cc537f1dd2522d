/*
 * Receives Aliyun push callbacks and keeps the app's CoreService running and its launcher badge
 * current. Each arrival callback starts CoreService and recounts the badge from the database.
 * Opening a notification clears all of the app's notifications and starts the service. Removal is
 * only logged.
 */
package com.branolor.woxiao;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.util.LogUtil;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class AliyunPushReceiver extends MessageReceiver {
    // 消息接收部分的LOG_TAG
    public static final String REC_TAG = "AliyunPushReceiver";

    @Override
    public void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        // 处理推送通知
        LogUtil.e("AliyunPushReceiver", "收到一条推送通知 ： " + title);
        Intent ser = new Intent(context, CoreService.class);
        context.startService(ser);
        setBadgerNum(context);
    }

    @Override
    public void onMessage(Context context, CPushMessage cPushMessage) {
        // Logging is guarded so that a failure while reading the title still lets the service
        // start and the badge update below run.
        try {
            LogUtil.e("AliyunPushReceiver", "收到一条推送消息 ： " + cPushMessage.getTitle());
        } catch (Exception e) {
            LogUtil.e("AliyunPushReceiver", e.toString());
        }
        Intent ser = new Intent(context, CoreService.class);
        context.startService(ser);
        setBadgerNum(context);
    }

    @Override
    public void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        // 处理通知打开事件
        LogUtil.e("AliyunPushReceiver", "onNotificationOpened ：  : " + title+" : "+summary+" : "+extraMap);
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll clears every notification posted by this app, not just the one that was
        // opened.
        nm.cancelAll();
        Intent ser = new Intent(context, CoreService.class);
        context.startService(ser);
    }

    @Override
    public void onNotificationRemoved(Context context, String messageId) {
        // 处理通知删除事件
        LogUtil.e("AliyunPushReceiver", "onNotificationRemoved ： " + messageId);
    }

    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        Intent ser = new Intent(context, CoreService.class);
        context.startService(ser);
        setBadgerNum(context);
        // The service start and badge update run before the SDK's default in-app handling.
        super.onNotificationReceivedInApp(context, title, summary, extraMap, openType, openActivity, openUrl);
    }
    /**
     * The badge shows the chat-list notify count stored for the current user ID, so it follows the
     * database rather than counting callbacks; a count of 0 is passed to applyCount unchanged.
     */
    public void setBadgerNum(Context context) {
        int numNotily = WoXiaoDbHelper.getInstance(context).getChat_ListNotifyNum(MyApp.getInstance().getMySharedPreference().getUserID());
        ShortcutBadger.applyCount(context, numNotily);

    }
}
