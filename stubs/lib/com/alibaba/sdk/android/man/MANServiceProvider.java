/*
 * Stand-in for Aliyun MAN analytics' MANServiceProvider: hands out the one MANService stand-in.
 */
package com.alibaba.sdk.android.man;

public class MANServiceProvider {
    private static final MANService service = new MANService();

    public static MANService getService() {
        return service;
    }
}
