/*
 * Confirms and submits the binding of one scanned card to a student. The student name, student ID
 * and scanned card ID come from the intent and are shown before anything is sent. Submit shows a
 * loading dialog and sends a CType=1 request; mHandler reads the numeric status. On 0 the screen
 * returns the card ID as "CardID" with RESULT_OK and closes. Other codes keep it open with a
 * message so the user can retry. The back button finishes without setting a result, so the caller
 * gets RESULT_CANCELED and adds nothing.
 */
package com.branolor.woxiao.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.branolor.woxiao.BaseActivity;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.module.MyHttpHandler;
import com.branolor.woxiao.util.DialogUitls;
import com.branolor.woxiao.view.LoadingDialog;

public class MyChildsICCards_Init extends BaseActivity implements View.OnClickListener {

    private ImageButton btn_back;
    private Button btn_submit;
    private TextView tv_title;
    private TextView tv_cardid;

    private TextView actionbar_title;

    /**
     * Stays 0 when the intent has no "StudID"; it is sent as StudID with the bind request.
     */
    private int studID = 0;
    private String cardID = "";

    private MyApp myApp;
    private MyHttpHandler httpHandler;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_mychilds_iccards_bind;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myApp = (MyApp) getApplicationContext();
        httpHandler = new MyHttpHandler(this);

        View view = findViewById(R.id.id_mychilds_icards_bind_include);

        btn_back = (ImageButton) view.findViewById(R.id.id_action_bar_left_imgbutton);
        btn_back.setOnClickListener(this);

        actionbar_title = (TextView) view.findViewById(R.id.id_action_bar_title);
        actionbar_title.setText("返回");

        btn_submit = (Button) findViewById(R.id.id_mychilds_icards_bind_btn_submit);
        btn_submit.setOnClickListener(this);

        tv_title = (TextView) findViewById(R.id.id_mychilds_icards_bind_tv_title);
        tv_cardid = (TextView) findViewById(R.id.id_mychilds_icards_bind_tv_cardid);

        Intent intent = getIntent();
        tv_title.setText("即将为" + intent.getStringExtra("StudName") + "绑定新IC卡：");
        studID = intent.getIntExtra("StudID", 0);
        // Scanned card text, shown to the user and sent as the CardID without change.
        cardID = intent.getStringExtra("ICCard");

        tv_cardid.setText("卡号：" + cardID);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.id_mychilds_icards_bind_btn_submit: {
                // The dialog stays up until mHandler gets a reply, whatever its status.
                LoadingDialog.showLoadingDialog(MyChildsICCards_Init.this);
                // The session key is trimmed before it is placed in the URL.
                String url = MyHttpHandler.getJSONUrl(MyHttpHandler.HTTP_STUD_ICCARD, myApp.getMySharedPreference().getSessionKey().trim());
                // CType=1 asks the server to bind the card; MyChildsICCards sends CType=2 with the
                // same request to report a card lost.
                url += "&StudID=" + studID + "&CType=1&CardID=" + cardID;
                httpHandler.getHttpJson(url, mHandler, MyHttpHandler.HTTP_STUD_ICCARD);
            }
            break;
            case R.id.id_action_bar_left_imgbutton: {
                finish();
            }
            break;
            default:
                break;
        }
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MyHttpHandler.HTTP_STUD_ICCARD) {
                LoadingDialog.dismissLoadingDialog();
                // A reply that is not a status number ("NULL", an error page) is a network fault.
                if (msg.getData().getString("JSON").matches("\\d+")) {
                    int states = Integer.valueOf(msg.getData().getString("JSON"));
                    // Code 2 means the card is already bound, a case only binding can hit. Codes
                    // outside 0 to 4 are dropped with no message and leave the screen open.
                    switch (states) {
                        case 0:
                            // Returns the card ID held here, not a value from the server, and
                            // MyChildsICCards appends it to its list with an empty name.
                            Intent data = new Intent();
                            data.putExtra("CardID", cardID);
                            setResult(Activity.RESULT_OK, data);
                            finish();
                            break;
                        case 1:
                            DialogUitls.alertDialog(MyChildsICCards_Init.this, null, "绑定失败，请重试...");
                            break;
                        case 2:
                            DialogUitls.alertDialog(MyChildsICCards_Init.this, null, "该卡号已经在使用了，不能重复绑定！");
                            break;
                        case 3:
                            //卡无效
                            DialogUitls.alertDialog(MyChildsICCards_Init.this, null, "该卡可能不是有效的“学优”IC卡");
                            break;
                        case 4:
                            DialogUitls.showToast(MyChildsICCards_Init.this, "网络异常，请重试...");
                            break;
                    }
                } else {
                    DialogUitls.showToast(MyChildsICCards_Init.this, "网络异常，请重试...");
                }
            }
        }
    };
}
