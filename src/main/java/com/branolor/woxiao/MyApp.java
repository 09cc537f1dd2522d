/*
 * Application class that sets up process-wide state when the process starts. It stores itself as a
 * static instance, creates three separate event buses and the preference wrapper, and initialises
 * cloud push, analytics, crash handling, emoji text and text-to-speech. Other code, such as
 * CoreService, reaches these through getInstance and the getters, so they exist only after
 * onCreate has run. bindAliyunPushAccount and unbindAliyunPushAccount attach and detach a push
 * account and are called separately.
 */
package com.branolor.woxiao;

import android.app.Application;
import android.content.Context;

import com.alibaba.sdk.android.man.MANService;
import com.alibaba.sdk.android.man.MANServiceProvider;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.notification.BasicCustomPushNotification;
import com.alibaba.sdk.android.push.notification.CustomNotificationBuilder;
import com.alibaba.sdk.android.push.register.HuaWeiRegister;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.tencent.bugly.crashreport.CrashReport;
import com.branolor.woxiao.emoji.FaceConversionUtil;
import com.branolor.woxiao.util.LogUtil;
import com.branolor.woxiao.util.TTSUtil;
import com.branolor.woxiao.util.ToolUtils;

import de.greenrobot.event.EventBus;

public class MyApp extends Application {
    private final static String TAG = "AliyunApp";
    /**
     * Set in onCreate; getInstance returns null until the Application has been created.
     */
    private static MyApp instance = null;

    /**
     * The three buses are independent: a subscriber registered on one receives only events posted
     * to that same bus.
     */
    public EventBus serviceEventBus;
    public EventBus uiEventBus;
    public EventBus httpEventBus;
    public MySharedPreference mySharedPreference;
    /**
     * Target type and id of the current chat, both 0 until the setters change them.
     */
    public int current_Chat_TargetType = 0;
    public int current_Chat_TargetID = 0;

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        uiEventBus = new EventBus();
        serviceEventBus = new EventBus();
        httpEventBus = new EventBus();

        mySharedPreference = new MySharedPreference(this);

        // Push registration completes asynchronously; its callback only logs success or failure,
        // so onCreate carries on without waiting.
        initCloudChannel(this);
        initManService();

        CrashHandler.getInstance().init(this);
        FaceConversionUtil.getInstace().getFileText(this);

        TTSUtil.createXF_SDK_Utility(this);
    }

    private void initManService() {
        MANService manService = MANServiceProvider.getService();
        manService.getMANAnalytics().init(this, getApplicationContext());
        String versionName = ToolUtils.getAPPVersionName(this);
        manService.getMANAnalytics().setAppVersion(versionName);
    }

    private void initCloudChannel(Context applicationContext) {

        PushServiceFactory.init(applicationContext);
        CloudPushService pushService = PushServiceFactory.getCloudPushService();
        // Sets the push SDK's log level to 2.
        pushService.setLogLevel(2);
        pushService.register(applicationContext, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                LogUtil.i(TAG, "init cloudchannel success");
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                LogUtil.e(TAG, "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });
        // Notifications with this style are not built while the app is in the foreground.
        BasicCustomPushNotification notification = new BasicCustomPushNotification();
        notification.setBuildWhenAppInForeground(false);
        // Registers that style under id 1.
        CustomNotificationBuilder.getInstance().setCustomNotification(1, notification);

    }

    /**
     * Binds the given account id so that pushes can target this device; every call also registers
     * vendor push channels and starts crash reporting.
     */
    public void bindAliyunPushAccount(String strPushID) {
        CloudPushService cloudPushService = PushServiceFactory.getCloudPushService();
        cloudPushService.bindAccount(strPushID, new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                LogUtil.e(TAG, "init bindAccount success");
            }

            @Override
            public void onFailed(String s, String s1) {
                LogUtil.e(TAG, "init bindAccount failerr:" + s + " - message:" + s1);
            }
        });

        // These registrations run on each bind call, not once at startup.
        MiPushRegister.register(this, "YOUR_MIPUSH_APP_ID","YOUR_MIPUSH_APP_KEY");
        HuaWeiRegister.register(this);
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
    }

    /**
     * Unbinds the push account and unregisters the channel that was registered through
     * MiPushRegister.
     */
    public void unbindAliyunPushAccount() {

        CloudPushService cloudPushService = PushServiceFactory.getCloudPushService();
        cloudPushService.unbindAccount(new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                LogUtil.e(TAG, "init unbindAccount success");
            }

            @Override
            public void onFailed(String s, String s1) {
                LogUtil.e(TAG, "init unbindAccount failerr:" + s + " - message:" + s1);
            }
        });
        MiPushRegister.unregister(this);

    }


    public EventBus getServiceEventBus() {
        return serviceEventBus;
    }

    public EventBus getUiEventBus() {
        return uiEventBus;
    }

    public EventBus getHttpEventBus() {
        return httpEventBus;
    }

    public MySharedPreference getMySharedPreference() {
        return mySharedPreference;
    }

    public int getCurrent_Chat_TargetType() {
        return current_Chat_TargetType;
    }

    public void setCurrent_Chat_TargetType(int current_Chat_TargetType) {
        this.current_Chat_TargetType = current_Chat_TargetType;
    }

    public int getCurrent_Chat_TargetID() {
        return current_Chat_TargetID;
    }

    public void setCurrent_Chat_TargetID(int current_Chat_TargetID) {
        this.current_Chat_TargetID = current_Chat_TargetID;
    }
}
