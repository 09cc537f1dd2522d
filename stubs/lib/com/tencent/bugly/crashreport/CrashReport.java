/*
 * Stand-in for Tencent Bugly's CrashReport. There is no crash-report service here: initCrashReport
 * installs nothing and sends nothing. Crashes are handled by the app's own CrashHandler.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    public static void initCrashReport(Context context, String appId, boolean isDebug) {
    }
}
