/*
 * Shows a single notice loaded from the local database and then marks it as read. The notice id
 * arrives as the string intent extra "MSG_ID". Its date, content and sender name fill the views. A
 * long press on the content offers a copy menu, and a double tap opens the text in an enlarged
 * dialog through the nested touch listener, which counts presses. The left action-bar button
 * closes the screen.
 */
package com.branolor.woxiao.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branolor.woxiao.BaseWhiteBarActivity;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.entity.NoticeEntity;
import com.branolor.woxiao.util.DialogUitls;
import com.branolor.woxiao.util.TimeUtils;
import com.branolor.woxiao.util.ToolUtils;

public class MessageDetail extends BaseWhiteBarActivity implements View.OnClickListener{

    private ImageButton btn_back;
    private ImageButton btn_right;
    private TextView txt_actionbar_title;
    private TextView txt_content;
    private TextView txt_sdate;
    private TextView txt_TeacherName;
    private RelativeLayout rl_view;


    private MyApp myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myApp = MyApp.getInstance();

        btn_back = (ImageButton)findViewById(R.id.id_action_bar_left_imgbutton);
        btn_back.setOnClickListener(this);

        btn_right = (ImageButton)findViewById(R.id.id_action_bar_right_imgbutton);
        // Only the back button is used, so the right action-bar button is hidden.
        btn_right.setVisibility(View.GONE);

        txt_actionbar_title = (TextView)findViewById(R.id.id_action_bar_title);

        txt_sdate = (TextView)findViewById(R.id.id_txt_sdate);
        txt_content = (TextView)findViewById(R.id.id_txt_content);

        txt_TeacherName =  (TextView)findViewById(R.id.id_txt_teachername);

        rl_view = (RelativeLayout)findViewById(R.id.id_view_rl);

        // Runs after all views are found, because initData fills them.
        initData();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_messagedetail2;
    }

    /**
     * 初始化文本
     */
    void initData(){

        Intent intentGet = getIntent();
        // The id comes as a string extra and is parsed to an int; a missing or non-numeric value
        // makes this call throw.
        int MSG_ID = Integer.valueOf(intentGet.getStringExtra("MSG_ID"));

        WoXiaoDbHelper db = WoXiaoDbHelper.getInstance(myApp.getApplicationContext());

        txt_actionbar_title.setText("通知");

        NoticeEntity noticeEntity = db.getNotice(MSG_ID);
        // The stored date string is parsed into a Date and then formatted for display by
        // TimeUtils.getMessageTime.
        txt_sdate.setText(TimeUtils.getMessageTime(TimeUtils.getString2Date(noticeEntity.getsDate())));
        txt_content.setText(noticeEntity.getContent().trim());

        //长按复制
        txt_content.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                //自定义复制文本操作
                AlertDialog.Builder builder = new AlertDialog.Builder(MessageDetail.this);
                // The menu has a single item, so index 0 is the only choice and means copy.
                builder.setItems(new String[]{"复制"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case 0://复制
                                ToolUtils.copy(txt_content.getText().toString().trim(),
                                        MessageDetail.this);
                                DialogUitls.showToast(MessageDetail.this,"复制成功");

                                break;
                        }
                    }
                });
                builder.show();
                return false;
            }
        });

        //双击放大模式
        txt_content.setOnTouchListener(new onDoubleClick());


        txt_TeacherName.setText(noticeEntity.getSend_UserName());

        // Marks the notice read only after it has been shown, via its id.
        db.updateNotice(MSG_ID);//  将通知改为已读状态
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.id_action_bar_left_imgbutton:
                finish();
                break;

            default:
                break;
        }
    }


    /**
     * Treats two ACTION_DOWN presses under 1000 ms apart as a double tap, using the press count
     * and the times of the first and second press.
     */
    class onDoubleClick implements View.OnTouchListener {
        int count=0;
        int firClick=0;
        int secClick=0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                count++;
                if (count == 1) {
                    firClick = (int) System.currentTimeMillis();

                } else if (count == 2) {
                    secClick = (int) System.currentTimeMillis();
                    // Example: presses at t and t+400 ms differ by 400, so the dialog opens; at
                    // t+1500 ms the difference is 1500 and nothing opens.
                    if (secClick - firClick < 1000) {
                        //双击事件
                        DialogUitls.popDialog(MessageDetail.this,txt_content.getText().toString().trim());

                    }
                    // Resets after every second press, whether or not it counted as a double tap,
                    // so the next press starts a new pair.
                    count = 0;
                    firClick = 0;
                    secClick = 0;
                }
            }
            // Not consuming the touch leaves the long press (copy) to the view; the listener still
            // sees each touch of the gesture.
            return false;
        }
    }

}
