/*
 * Shows one homework record, loaded from the local database by the id carried in the launching
 * intent, and updates that record once it has been displayed. onCreate gets the app singleton,
 * binds every view in initView, then fills them in initData. That order matters because initData
 * writes to the fields initView assigns. A long press on the content text copies it to the
 * clipboard, and the back button closes the screen.
 */
package com.branolor.woxiao.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.branolor.woxiao.BaseWhiteBarActivity;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.entity.HomeWorkEntity;
import com.branolor.woxiao.util.DialogUitls;
import com.branolor.woxiao.util.LogUtil;
import com.branolor.woxiao.util.TimeUtils;
import com.branolor.woxiao.util.ToolUtils;

/**
 * The launching intent must carry the extra "MSG_ID" as a decimal string.
 */
public class HomeworkDetail extends BaseWhiteBarActivity implements View.OnClickListener{
    private MyApp myApp;
    private ImageButton btn_back,btn_right;
    private TextView txt_actionbar_title;

    private TextView txt_coursename;
    private TextView txt_sectname;
    private TextView txt_studname;
    private TextView txt_schoolname;
    private TextView txt_sdate;
    private TextView txt_content;
    private TextView txt_teachername;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_homework_detail;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before initData, which reads the current user id from the app's shared
        // preferences.
        myApp = MyApp.getInstance();
        initView();
        initData();
    }
    void initView()
    {
        btn_back =  (ImageButton) findViewById(R.id.id_action_bar_left_imgbutton);
        btn_back.setOnClickListener(this);
        btn_right =  (ImageButton) findViewById(R.id.id_action_bar_right_imgbutton);
        // This screen has no right-hand action, so that action bar button is hidden.
        btn_right.setVisibility(View.GONE);
        txt_actionbar_title = (TextView) findViewById(R.id.id_action_bar_title);

        txt_coursename =  (TextView)findViewById(R.id.id_txt_coursename);
        txt_sectname =  (TextView)findViewById(R.id.id_txt_sectname);
        txt_studname =  (TextView)findViewById(R.id.id_txt_studname);
        txt_schoolname =  (TextView)findViewById(R.id.id_txt_schoolname);
        txt_sdate =  (TextView)findViewById(R.id.id_txt_sdate);
        txt_content =  (TextView)findViewById(R.id.id_txt_content);
        // A long press opens a dialog with a single copy item; picking it copies the trimmed
        // content text and shows a toast.
        txt_content.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder= new AlertDialog.Builder(HomeworkDetail.this);
                builder.setItems(new String[]{"复制"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ToolUtils.copy(txt_content.getText().toString().trim(),HomeworkDetail.this);
                        DialogUitls.showToast(HomeworkDetail.this,"复制成功");
                    }
                });
                builder.show();

                // Returning false tells the framework the long click was not consumed.
                return false;
            }
        });
        txt_teachername = (TextView)findViewById(R.id.id_txt_teachername);
    }
    void initData()
    {
        txt_actionbar_title.setText("作业");
	// The id arrives as a String extra and is parsed here; for example "42" becomes 42, which keys
	// both the load and the later update.
	int msgID =Integer.valueOf(getIntent().getStringExtra("MSG_ID"));
        WoXiaoDbHelper db = WoXiaoDbHelper.getInstance(myApp.getApplicationContext());
        HomeWorkEntity hw = db.getHomeWork(msgID);
        txt_coursename.setText(hw.getCourseName());
        txt_sectname.setText(ToolUtils.convetSectName(hw.getSectID()));
        txt_schoolname.setText(hw.getSchoolName());
        txt_studname.setText(hw.getStudName());
        // The stored sDate string is parsed into a Date, then formatted for display by
        // TimeUtils.getMessageTime.
        txt_sdate.setText(TimeUtils.getMessageTime(TimeUtils.getString2Date(hw.getsDate())));
        txt_content.setText(hw.getContent().trim());
        LogUtil.e("xxxxx",hw.getTeacherID() + " "+db.getTeacherName(myApp.getMySharedPreference().getUserID(),hw.getTeacherID()));
        // The teacher name is looked up from both the logged-in user id and the record's teacher
        // id.
        txt_teachername.setText(db.getTeacherName(myApp.getMySharedPreference().getUserID(),hw.getTeacherID()));

        // This runs only after every field has been filled, with the same id, and once per
        // onCreate.
        db.updateHomeWork(msgID);

    }

    @Override
    public void onClick(View v) {
        // Only the back button is wired to this listener; any other id is ignored.
        switch (v.getId())
        {
            case R.id.id_action_bar_left_imgbutton:
                finish();
                break;
            default:
                break;
        }
    }
}
