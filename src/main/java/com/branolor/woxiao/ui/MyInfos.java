/*
 * Shows the user's profile. onCreate fills in the name from the local user record and the mobile
 * number from the stored login name, then loads the avatar from its local file. Tapping the avatar
 * starts a two-step flow through onActivityResult: first pick one image, with the camera allowed,
 * then crop it. The cropped image overwrites the local avatar file, is uploaded, and is shown at
 * once. mHandler only reports a failed upload. The other buttons open the password and
 * phone-number screens or close the screen.
 */
package com.branolor.woxiao.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.branolor.woxiao.BaseActivity;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.entity.UserEntity;
import com.branolor.woxiao.module.MyHttpHandler;
import com.branolor.woxiao.util.DialogUitls;
import com.branolor.woxiao.util.ToolUtils;
import com.branolor.woxiao.view.LoadingDialog;

import java.io.File;
import java.util.List;

import me.nereo.multi_image_selector.ClipImageActivity;
import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * 个人信息：姓名、手机号、头像（可更换并上传），修改密码与更换手机号入口。
 * 头像可能已更换时返回结果 99，设置页据此重新加载头像。
 */
public class MyInfos extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes for the pick step and the crop step of the avatar flow, told apart in
     * onActivityResult.
     */
    public final static int REQUST_PHOTO = 200;
    public final static int REQUST_CROP_PHOTO = 201;

    private MyApp myApp;
    private MyHttpHandler httpHandler;
    private ImageView icon;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_myinfos;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (MyApp) getApplicationContext();
        httpHandler = new MyHttpHandler(this.getApplicationContext());

        View v = findViewById(R.id.id_myinfos_include);
        v.findViewById(R.id.id_action_bar_left_imgbutton).setOnClickListener(this);
        ((TextView) v.findViewById(R.id.id_action_bar_title)).setText("个人信息");

        icon = (ImageView) findViewById(R.id.id_myinfos_icon);
        icon.setOnClickListener(this);
        findViewById(R.id.id_myinfos_btn_password).setOnClickListener(this);
        findViewById(R.id.id_myinfos_btn_mobile).setOnClickListener(this);

        // The name falls back to an empty string when the user row or its nickname is missing, and
        // is trimmed otherwise.
        UserEntity user = WoXiaoDbHelper.getInstance(this).getUsers(myApp.getMySharedPreference().getUserID());
        ((TextView) findViewById(R.id.id_myinfos_tv_name)).setText(user == null || user.getNickName() == null ? "" : user.getNickName().trim());
        ((TextView) findViewById(R.id.id_myinfos_tv_mobile)).setText(myApp.getMySharedPreference().getLoginName());
        initIcon();
    }

    void initIcon() {
        // Clearing the URI first makes the ImageView reload. Setting the same URI again would be
        // ignored, so a replaced file on disk would not appear.
        icon.setImageURI(null);
        // Type 0 selects the user avatar file, icon_0_ plus the user id, in the app icon folder;
        // the crop step saves to this same name.
        icon.setImageURI(ToolUtils.getIconToUri(myApp, myApp.getMySharedPreference().getAppIconPath(), 0, myApp.getMySharedPreference().getUserID()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_myinfos_icon:
                Intent intent = new Intent(this, MultiImageSelectorActivity.class);
                // 是否显示拍摄图片
                intent.putExtra("show_camera", true);
                // 设置模式 (单选)
                intent.putExtra("select_count_mode", 0);
                startActivityForResult(intent, REQUST_PHOTO);
                break;
            case R.id.id_myinfos_btn_password:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case R.id.id_myinfos_btn_mobile:
                startActivity(new Intent(this, ValidateAccountActivity.class));
                break;
            case R.id.id_action_bar_left_imgbutton:
                finish();
                break;
            default:
                break;
        }
    }

    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any reply closes the loading dialog. For an upload reply, Result "0" after trimming
            // means success, and any other value shows a retry toast. The avatar has already been
            // replaced locally by then.
            LoadingDialog.dismissLoadingDialog();
            if (msg.what == MyHttpHandler.HTTP_PUT_ICON
                    && !"0".equals(msg.getData().getString("Result").trim())) {
                DialogUitls.showToast(MyInfos.this, "上传头像失败，请重试...");
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUST_PHOTO && resultCode == RESULT_OK) {
            List<String> path = data.getStringArrayListExtra("select_result");
            Intent intent = new Intent(this, ClipImageActivity.class);
            // The selector returns a list; in single-select mode only its first path is passed to
            // the cropper.
            intent.putExtra("path", path.get(0));
            startActivityForResult(intent, REQUST_CROP_PHOTO);
        } else if (requestCode == REQUST_CROP_PHOTO && resultCode == RESULT_OK) {
            //上传头像
            String iconPath = myApp.getMySharedPreference().getAppIconPath();
            // For user 7 this gives icon_0_7.jpg, the same file getIconToFile finds with type 0,
            // so the upload and the displayed avatar use the same file.
            String fileName = "icon_0_" + myApp.getMySharedPreference().getUserID() + ".jpg";
            // The file is saved at quality 100 before posting, because postFile is given this file
            // on disk.
            ToolUtils.SaveImageToJPEG(BitmapFactory.decodeFile(data.getStringExtra("crop_image")), iconPath, fileName, 100);
            httpHandler.postFile(MyHttpHandler.getPutImageUrl(MyHttpHandler.HTTP_PUT_ICON, myApp.getMySharedPreference().getSessionKey()),
                    new File(iconPath, fileName), "user_icon", mHandler, MyHttpHandler.HTTP_PUT_ICON);
            // Shown once the upload is started; mHandler closes it when the reply arrives.
            LoadingDialog.showLoadingDialog(this, "上传头像中...");
            initIcon();
            // Result 99 is set once a new image has been cropped, even before the upload result is
            // known.
            setResult(99);
        }
    }
}
