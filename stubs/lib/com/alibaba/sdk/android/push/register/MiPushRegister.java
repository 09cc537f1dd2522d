/*
 * Stand-in for the Aliyun push SDK's MiPushRegister (Xiaomi vendor push channel). There is no
 * vendor channel here: registering and unregistering do nothing.
 */
package com.alibaba.sdk.android.push.register;

import android.content.Context;

public class MiPushRegister {
    public static void register(Context context, String appId, String appKey) {
    }

    public static void unregister(Context context) {
    }
}
