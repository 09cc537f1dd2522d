package com.alibaba.sdk.android.ams.common.util;

/**
 * Stand-in for the Aliyun push SDK's StringUtil (com.alibaba.sdk.android.ams.common.util):
 * only isEmpty, which the adapters call.
 */
public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
