/*
 * Shows the splash ad on launch, prepares app storage, and then routes to login or the main
 * screen. onCreate creates the SD-card folders and records them in shared preferences. It also
 * loads the cached welcome ad from the database, with its image from adPath/welcome, and asks
 * ADIntentService to refresh the ad. A delayed runnable navigates after the ad's play time unless
 * the user tapped the ad. In that case navigation waits until the ad web page returns RESULT_OK.
 */
package com.branolor.woxiao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alibaba.sdk.android.push.MiPushSystemNotificationActivity;
import com.squareup.picasso.Picasso;
import com.branolor.woxiao.db.DBHelper;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.entity.ADListEntity;
import com.branolor.woxiao.ui.LoginActivity;
import com.branolor.woxiao.ui.MainActivity;
import com.branolor.woxiao.ui.WebAppActivity;
import com.branolor.woxiao.util.DialogUitls;
import com.branolor.woxiao.util.LogUtil;
import com.branolor.woxiao.util.ToolUtils;

import java.io.File;
import java.util.Map;

public class ADWelComeActivity extends MiPushSystemNotificationActivity {

    private MyApp myApp;
    private ImageView ad_image;
    /**
     * Set when the ad is tapped so the delayed timer does not navigate away while the web page is
     * open.
     */
    private boolean imgClick = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature below must be requested before setContentView, or Android throws.
        super.onCreate(savedInstanceState);
        // 全屏设置，隐藏窗口所有装饰，去除应用程序的标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_adwelcome);
        // 获取应用程序对象
        myApp = MyApp.getInstance();
        // 创建数据库
        DBHelper.getInstance(this);

        Intent coreService = new Intent(this, CoreService.class);
        startService(coreService);

        ad_image = (ImageView) findViewById(R.id.adwelcome_image);

        if (ToolUtils.existSDcard()) {// 判断是否存在sd卡
            // 设置app存储目录
            String appSDCardPath = ToolUtils.getSDCardPath()
                    + Constants.SDCARD_PATH;
            // The app folder is saved only if creating it succeeds, while the subfolder paths
            // below are saved regardless of whether their creation worked.
            if (ToolUtils.createFolder(appSDCardPath)) {
                myApp.getMySharedPreference().setAppSDCardPath(appSDCardPath);
            }
            // 设置头像目录
            String iconPath = appSDCardPath + "/icon";
            // 创建头像目录
            ToolUtils.createFolder(iconPath);
            myApp.getMySharedPreference().setAppIconPath(iconPath);

            // 设置学生头像目录
            String studIconPath = appSDCardPath + "/stud_icon";
            // 创建头像目录
            ToolUtils.createFolder(studIconPath);
            myApp.getMySharedPreference().setAppStudIconPath(studIconPath);

            // 设置广告目录
            String adPath = appSDCardPath + "/ad";

            // ADIntentService stores the welcome images under this path plus /welcome.
            ToolUtils.createFolder(adPath);
            myApp.getMySharedPreference().setAdPath(adPath);
        } else {
            // 提示沒有发现sd卡
            DialogUitls.showToast(this, "没有发现SD卡");
        }
        //获取广告
        int playtime = 1700;
        // Without a cached ad the splash lasts the 1700 ms default; otherwise the ad's play time
        // in seconds is converted, so 3 gives 3000 ms.
        ADListEntity adEntity = WoXiaoDbHelper.getInstance(this).getADWelCome();
        if (adEntity != null) {
            if (adEntity != null) {
                playtime = adEntity.getAdPlayTime() * 1000;

                //绑定图片
                Picasso.with(this).load(new File(myApp.getMySharedPreference().getAdPath() + "/welcome/ad_"+adEntity.getAdID()+".png")).into(ad_image);

                // The click handler is attached only when the ad carries a non-blank URL; the URL
                // is trimmed here, so it is expected to be non-null.
                if (!"".equals(adEntity.getAdURL().trim())) {
                    ad_image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            imgClick = true;
                            Intent webappIntent = new Intent(ADWelComeActivity.this, WebAppActivity.class);
                            webappIntent.putExtra("OPEN_URL", adEntity.getAdURL());
                            webappIntent.putExtra("TITLE", "学优广告");
                            // onActivityResult does not check request code 109; any RESULT_OK
                            // return continues to the next screen.
                            startActivityForResult(webappIntent, 109);
                        }
                    });

                }
            }
        }
        // The refresh runs in the background while this screen keeps the ad it already read; 0
        // tells the service that nothing is cached.
        ADIntentService.updateAD(this, adEntity!=null?adEntity.getAdID():0);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                // 判断是否进入
                if (!imgClick)
                    IntentMainOrLogin();
            }
        }, playtime);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled return leaves the user on the splash screen, because imgClick has already
        // stopped the timer from navigating.
        if (resultCode == Activity.RESULT_OK) {
            IntentMainOrLogin();
        }
    }

    /**
     * An empty session key means there is no login; finish removes the splash from the back stack
     * so Back does not return to it.
     */
    private void IntentMainOrLogin() {
        if ("".equals(myApp.getMySharedPreference().getSessionKey())) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setAction("LOGIN");
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction("WELCOME_ACTIVITY");
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onMiPushSysNoticeOpened(String title, String summary, Map<String, String> extMap) {
        LogUtil.d("OnMiPushSysNoticeOpened", " title: " + title + ", content: " + summary + ", extMap: " + extMap);
    }
}
