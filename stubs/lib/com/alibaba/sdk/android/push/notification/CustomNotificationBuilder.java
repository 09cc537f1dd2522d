/*
 * Stand-in for the Aliyun push SDK's CustomNotificationBuilder: keeps the registered styles by id.
 */
package com.alibaba.sdk.android.push.notification;

import android.util.SparseArray;

public class CustomNotificationBuilder {
    private static final CustomNotificationBuilder instance = new CustomNotificationBuilder();
    private final SparseArray<BasicCustomPushNotification> notifications = new SparseArray<BasicCustomPushNotification>();

    public static CustomNotificationBuilder getInstance() {
        return instance;
    }

    public synchronized void setCustomNotification(int id, BasicCustomPushNotification notification) {
        notifications.put(id, notification);
    }
}
