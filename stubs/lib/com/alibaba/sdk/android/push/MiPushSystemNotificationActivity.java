package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;

/**
 * Stand-in for the Aliyun push SDK's MiPushSystemNotificationActivity: the screen a system push
 * notification opens. When the starting intent carries a notification (extras "title", "summary",
 * "extraMap" as in {@link MessageReceiver}), it is handed to onMiPushSysNoticeOpened.
 * onCreate sets no content, so subclasses may still request window features.
 */
public class MiPushSystemNotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("title")) {
            onMiPushSysNoticeOpened(getIntent().getStringExtra("title"), getIntent().getStringExtra("summary"),
                    MessageReceiver.toMap(getIntent().getBundleExtra("extraMap")));
        }
    }

    protected void onMiPushSysNoticeOpened(String title, String summary, Map<String, String> extMap) {
    }
}
