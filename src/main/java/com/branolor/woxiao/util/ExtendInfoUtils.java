/*
 * Builds, once per process, a JSON text of the device brand, model and SDK level, and returns that
 * same string afterwards.
 */
package com.branolor.woxiao.util;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录/重连包的扩展信息（终端信息，JSON 文本）
 */
public class ExtendInfoUtils {
    private static ExtendInfoUtils instance = null;
    private String extendInfo;

    private ExtendInfoUtils() {
        JSONObject json = new JSONObject();
        try {
            json.put("Brand", Build.BRAND);
            json.put("Model", Build.MODEL);
            json.put("SDK", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        extendInfo = json.toString();
    }

    public static synchronized ExtendInfoUtils getInstance(Context context) {
        // The context is not used. synchronized stops two first callers from each building an
        // instance.
        if (instance == null) {
            instance = new ExtendInfoUtils();
        }
        return instance;
    }

    /**
     * 扩展信息，不为 null
     */
    public String getExtendInfo() {
        return extendInfo;
    }
}
