package com.branolor.woxiao.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 工具类
 */
public class ToolUtils {

    /**
     * 系统版本号，协议中占 10 字节
     */
    public static String getOSVersion() {
        String version = Build.VERSION.RELEASE;
        return version.length() > 10 ? version.substring(0, 10) : version;
    }

    /**
     * 应用版本号（versionCode）
     */
    public static int getAPPVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * 应用版本名称（versionName）
     */
    public static String getAPPVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
