/*
 * Stand-in for the Aliyun push SDK's BasicCustomPushNotification (a notification style). The
 * stand-in push service builds no notifications; it only keeps the setting.
 */
package com.alibaba.sdk.android.push.notification;

public class BasicCustomPushNotification {
    private boolean buildWhenAppInForeground = true;

    public void setBuildWhenAppInForeground(boolean buildWhenAppInForeground) {
        this.buildWhenAppInForeground = buildWhenAppInForeground;
    }
}
