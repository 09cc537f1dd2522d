/*
 * About screen: wires the back button of the included title bar to finish, sets the title, and
 * shows the app name followed by a space and the version name from ToolUtils.
 */
package com.branolor.woxiao.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.branolor.woxiao.BaseActivity;
import com.branolor.woxiao.R;
import com.branolor.woxiao.util.ToolUtils;

/**
 * 关于：应用名称与版本
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_about;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar is a shared included layout, so its button and title are looked up inside
        // this include rather than on the activity.
        View v = findViewById(R.id.id_about_include);
        v.findViewById(R.id.id_action_bar_left_imgbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) v.findViewById(R.id.id_action_bar_title)).setText("关于");
        ((TextView) findViewById(R.id.id_about_tv_version)).setText(
                getString(R.string.app_name) + " " + ToolUtils.getAPPVersionName(this));
    }
}
