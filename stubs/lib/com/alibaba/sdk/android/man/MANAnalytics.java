/*
 * Stand-in for Aliyun MAN analytics' analytics object (what MANService.getMANAnalytics() returns).
 * No analytics service is reached: init and setAppVersion only keep what they are given, and
 * nothing is reported.
 */
package com.alibaba.sdk.android.man;

import android.app.Application;
import android.content.Context;

public class MANAnalytics {
    private Context context;
    private String appVersion;

    public void init(Application application, Context context) {
        this.context = context;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
