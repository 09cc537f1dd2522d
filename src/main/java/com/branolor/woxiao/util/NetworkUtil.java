/*
 * Sorts the active network into one of four type codes using ConnectivityManager.
 */
package com.branolor.woxiao.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 网络状态工具类
 */
public class NetworkUtil {
    /** 无网络 */
    public static final int NETWORKTYPE_NONE = 0;
    /** WIFI（含有线网络） */
    public static final int NETWORKTYPE_WIFI = 1;
    /** 2G/3G 移动网络 */
    public static final int NETWORKTYPE_MOBILE = 2;
    /** 4G 移动网络 */
    public static final int NETWORKTYPE_4G = 3;

    /**
     * 当前网络类型：0 无网络，1 WIFI，2 2G/3G，3 4G
     */
    @SuppressWarnings("deprecation")
    public static int getNetWorkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected yet, counts as none.
        if (info == null || !info.isConnected()) {
            return NETWORKTYPE_NONE;
        }
        // Any type other than mobile, such as Wi-Fi or Ethernet, is reported as WIFI. Among mobile
        // subtypes only LTE counts as 4G, and all others count as 2G/3G.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NETWORKTYPE_WIFI;
        }
        return info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE ? NETWORKTYPE_4G : NETWORKTYPE_MOBILE;
    }
}
