/*
 * Stand-in for the Aliyun push SDK's PushServiceFactory: init makes the one CloudPushService
 * stand-in, getCloudPushService hands it out.
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {
    private static CloudPushService service;

    public static synchronized void init(Context context) {
        if (service == null) {
            service = new CloudPushService(context);
        }
    }

    public static synchronized CloudPushService getCloudPushService() {
        return service;
    }
}
