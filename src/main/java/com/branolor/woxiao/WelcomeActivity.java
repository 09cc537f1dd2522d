/*
 * Splash screen that prepares the database, a one-time shortcut and the SD-card folders. After a
 * short delay it opens the login screen or the main screen, depending on whether a session key is
 * stored.
 */
package com.branolor.woxiao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.branolor.woxiao.db.DBHelper;
import com.branolor.woxiao.ui.LoginActivity;
import com.branolor.woxiao.ui.MainActivity;
import com.branolor.woxiao.util.DialogUitls;
import com.branolor.woxiao.util.ToolUtils;

public class WelcomeActivity extends Activity {
    MyApp myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window settings must come before setContentView, since Android rejects
        // requestWindowFeature once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_start);
        myApp = MyApp.getInstance();
        /**
         * 初始化数据库
         */
        DBHelper.getInstance(this);
        /**
         * 添加快捷方式
         */
        if (!myApp.getMySharedPreference().isFirstStart()) {
            // Runs only while isFirstStart reads false; setting it true right after makes later
            // launches skip the shortcut.
            ToolUtils.addShortcut(this);
            myApp.getMySharedPreference().setFirstStart(true);
        }
        /**
         * 创建存储路径
         */
        if (ToolUtils.existSDcard()) {
            String appSDCardPath = ToolUtils.getSDCardPath() + Constants.SDCARD_PATH;
            if (ToolUtils.createFolder(appSDCardPath)) {
                // The base path is saved only when createFolder reports success, while the icon
                // and stud_icon paths below are saved whatever their createFolder calls return.
                myApp.getMySharedPreference().setAppSDCardPath(appSDCardPath);
            }
            String iconPath = appSDCardPath + "/icon";
            ToolUtils.createFolder(iconPath);
            myApp.getMySharedPreference().setAppIconPath(iconPath);
            String studIconPath = appSDCardPath + "/stud_icon";
            ToolUtils.createFolder(studIconPath);
            myApp.getMySharedPreference().setAppStudIconPath(studIconPath);
        } else {
            DialogUitls.showToast(this, "没有发现SD卡");
        }
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // A splash left with back opens nothing.
                if (WelcomeActivity.this.isFinishing()) return;
                Intent intent;
                // An empty stored session key counts as logged out and goes to login with action
                // LOGIN; any other value opens MainActivity with action WELCOME_ACTIVITY.
                if ("".equals(myApp.getMySharedPreference().getSessionKey())) {
                    intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                    intent.setAction("LOGIN");
                    WelcomeActivity.this.startActivity(intent);
                } else {
                    intent = new Intent(WelcomeActivity.this, MainActivity.class);
                    intent.setAction("WELCOME_ACTIVITY");
                    WelcomeActivity.this.startActivity(intent);
                }
                // Finishing removes the splash from the back stack, so pressing back on the next
                // screen does not return here.
                WelcomeActivity.this.finish();
            }
        }, 1700);
    }
}
