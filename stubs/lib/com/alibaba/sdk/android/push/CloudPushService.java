/*
 * Stand-in for the Aliyun push SDK's CloudPushService. There is no push cloud here: nothing is
 * sent anywhere. register answers with a device id kept in this device's preferences, and
 * bindAccount/unbindAccount keep the account binding locally only. The app's messages come over
 * its own socket (CoreService), not through this service.
 */
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class CloudPushService {
    private final SharedPreferences prefs;
    private int logLevel;

    public CloudPushService(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("cloudpush_standin", Context.MODE_PRIVATE);
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    /** Answers onSuccess with this device's id, made once and kept locally. */
    public synchronized void register(Context context, CommonCallback callback) {
        String deviceId = prefs.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_id", deviceId).commit();
        }
        // Always succeeds at once; the SDK registers with its server asynchronously and may call
        // onFailed.
        callback.onSuccess(deviceId);
    }

    /** A local binding only: no server is told. */
    public synchronized void bindAccount(String account, CommonCallback callback) {
        prefs.edit().putString("account", account).commit();
        callback.onSuccess(account);
    }

    /** Drops the local binding. */
    public synchronized void unbindAccount(CommonCallback callback) {
        prefs.edit().remove("account").commit();
        callback.onSuccess("");
    }
}
