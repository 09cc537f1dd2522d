package com.branolor.woxiao.util;

import android.content.Context;

import com.branolor.woxiao.Constants;

/**
 * 讯飞语音 SDK 初始化。
 * The iFlytek (XF) speech SDK is not part of this build, and nothing in the app speaks, so there is
 * no engine to create: this only logs the app id the SDK would be set up with.
 */
public class TTSUtil {
    private static final String TAG = "TTSUtil";

    /**
     * This only writes the app id to the log. No speech engine is created, and context is not
     * used.
     */
    public static void createXF_SDK_Utility(Context context) {
        LogUtil.i(TAG, "XF speech SDK not in this build, appid=" + Constants.XFYUN_APP_ID);
    }
}
