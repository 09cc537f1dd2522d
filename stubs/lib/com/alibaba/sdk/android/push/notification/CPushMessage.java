package com.alibaba.sdk.android.push.notification;

/**
 * Stand-in for the Aliyun push SDK's CPushMessage: a pushed message, of which the app reads the title.
 */
public class CPushMessage {

    private final String title;

    public CPushMessage(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
