/*
 * Shows a teacher contact's details and lets the user call the teacher, open a chat or view the
 * avatar enlarged. The contact arrives as a serialized entity under the Entity extra. onCreate
 * shows a toast and closes when no entity arrives. Otherwise initData fills the views from the
 * entity, and update requests a fresh copy from the server when any network is available. The
 * handler saves the first teacher returned to the database, copies its fields into the held entity
 * and fills the views again. Leaving through the back button or a back press returns that entity
 * with result code 98.
 */
package com.branolor.woxiao.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.branolor.woxiao.BaseActivity;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.entity.Contacts_TeacherEntity;
import com.branolor.woxiao.module.MyHttpHandler;
import com.branolor.woxiao.util.DialogUitls;
import com.branolor.woxiao.util.LogUtil;
import com.branolor.woxiao.util.NetworkUtil;
import com.branolor.woxiao.util.ToolUtils;
import com.branolor.woxiao.view.RoundImageView;

import java.util.List;

public class TeacherDetail_Activity extends BaseActivity implements View.OnClickListener{

    private final int userType = 1;
    private RoundImageView icon;
    private TextView tv_teachername;
    private TextView tv_mobile;
    private TextView tv_pmsg;
    private TextView title;
    private TextView tv_sex;
    private Button btn_chat;
    private ImageButton btn_back;
    private RelativeLayout rl_mobile;

    private Contacts_TeacherEntity teacher;
    private Gson gson;
    private MyHttpHandler httpHandler;
    private MyApp myApp;
    /**
     * Set by initData from the entity; the zoom and chat intents read it instead of the entity.
     */
    private int targetID;
    @Override
    protected int getLayoutResource(){
        return  R.layout.activity_teacherdetail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = MyApp.getInstance();
        httpHandler = new MyHttpHandler(myApp);
        gson = new Gson();
        initView();
        teacher = (Contacts_TeacherEntity) getIntent().getSerializableExtra("Entity");
        // A missing entity is reported with a toast and the screen closes; initData and update are
        // skipped because both read from teacher.
        if(teacher == null){
            DialogUitls.showToast(this,"该老师已不是您的好友");
            finish();
        }else {
            initData();
            update();
        }

    }

    void update(){
        // With no network at all, the screen keeps showing the entity it was given.
        if(NetworkUtil.getNetWorkType(this) != NetworkUtil.NETWORKTYPE_NONE){
            String url = MyHttpHandler.getJSONUrl(MyHttpHandler.HTTP_JSON_CONTACTS_SINGLE_TEACHER,myApp.getMySharedPreference().getSessionKey().trim());
            // The teacher ID is added with an ampersand, joining it to the query that getJSONUrl
            // builds.
            url += "&TeacherID=" + teacher.getTeacherID();
            LogUtil.e("URL",url);
            httpHandler.getHttpJson(url,handler,MyHttpHandler.HTTP_JSON_CONTACTS_SINGLE_TEACHER);
            //网络类型为 1 时才更新头像
            if(NetworkUtil.getNetWorkType(this) == NetworkUtil.NETWORKTYPE_WIFI){
                httpHandler.getIcon(myApp.getMySharedPreference().getSessionKey(),1,teacher.getTeacherID());
            }
        }
    }

    private void initData() {
        // The avatar URI is built from the stored icon path, type 1 and the teacher ID; the zoom
        // screen is given the same type and ID.
        icon.setImageURI(ToolUtils.getIconToUri(this,myApp.getMySharedPreference().getAppIconPath(),1,teacher.getTeacherID()));
        tv_teachername.setText(teacher.getTeacherName().trim());
        tv_mobile.setText(teacher.getTeacherMobile().trim());
        tv_sex.setText(teacher.getSex().trim());
        // The personal message is shown as it is, while the other fields are trimmed.
        tv_pmsg.setText(teacher.getPersonal_MSG());
        targetID = teacher.getTeacherID();
    }

    private void initView() {
        icon = (RoundImageView) findViewById(R.id.id_contacts_detail_icon);
        btn_back = (ImageButton) findViewById(R.id.id_action_bar_left_imgbutton);
        btn_chat = (Button) findViewById(R.id.id_contacts_detail_btn_chat);
        title = (TextView) findViewById(R.id.id_action_bar_title);
        title.setText("详细资料");
        tv_teachername = (TextView) findViewById(R.id.id_contacts_detail_teachername);
        tv_mobile = (TextView) findViewById(R.id.id_contacts_detail_mobile);
        tv_sex = (TextView) findViewById(R.id.id_contacts_detail_sex);
        tv_pmsg = (TextView) findViewById(R.id.id_contacts_detail_personal_msg);
        rl_mobile = (RelativeLayout) findViewById(R.id.id_contacts_detail_rl_mobile);
        icon.setOnClickListener(this);
        btn_back.setOnClickListener(this);
        btn_chat.setOnClickListener(this);
        rl_mobile.setOnClickListener(this);
    }

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MyHttpHandler.HTTP_JSON_CONTACTS_SINGLE_TEACHER:{
                    String json = msg.getData().getString("JSON");
                    //结果为 null 时不更新
                    if(!"null".equals(json.toLowerCase())){

                        // Gson parses the reply as a list and only its first element is used; an
                        // empty list leaves the entity and the views as they were.
                        List<Contacts_TeacherEntity> teachers = gson.fromJson(json,new TypeToken<List<Contacts_TeacherEntity>>(){}.getType());
                        if(teachers.size()>0){

                            // The returned teacher is saved under the signed-in user's ID. Its
                            // fields are then copied into the held entity rather than replacing
                            // it, so the object returned on exit carries the refresh.
                            WoXiaoDbHelper.getInstance(TeacherDetail_Activity.this)
                                    .updateConteacts_Teacher(myApp.getMySharedPreference().getUserID(),teachers.get(0));
                            teacher.setTeacherName(teachers.get(0).getTeacherName().trim());
                            teacher.setTeacherMobile(teachers.get(0).getTeacherMobile().trim());
                            teacher.setSex(teachers.get(0).getSex().trim());
                            teacher.setPersonal_MSG(teachers.get(0).getPersonal_MSG());
                            initData();
                        }
                    }
                    break;
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("TeacherEntity",teacher);
        // Result code 98 with the TeacherEntity extra hands any refreshed fields back to the
        // caller; the back button case in onClick sends the same result.
        setResult(98,data);
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.id_action_bar_left_imgbutton:{
                Intent data = new Intent();
                data.putExtra("TeacherEntity",teacher);
                setResult(98,data);
                finish();
                break;
            }
            case R.id.id_contacts_detail_icon:{
                Intent zoomIntent = new Intent(this,ZoomImageActivity.class);
                zoomIntent.setAction("HEAD");
                zoomIntent.putExtra("targetType",1);
                zoomIntent.putExtra("targetID",targetID);
                startActivity(zoomIntent);
                // overridePendingTransition is called right after startActivity so that head_in
                // animates the zoom screen while this one fades out.
                overridePendingTransition(R.anim.head_in, android.R.anim.fade_out);
                break;
            }
            case R.id.id_contacts_detail_rl_mobile:{
                // The dialog opens only when the mobile text is not empty. The number is read from
                // the view again when dialling, so it reflects any refresh.
                if(!TextUtils.isEmpty(tv_mobile.getText())){
                    AlertDialog.Builder  builder = new AlertDialog.Builder(this);
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("拨打", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //用intent启动拨打电话
                            Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+tv_mobile.getText().toString().trim()));
                            // ACTION_DIAL opens the dialer with the trimmed number already entered
                            // as a tel: URI; the user still has to place the call.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
                    builder.setTitle("拨打电话"+tv_mobile.getText().toString().trim());
                    builder.show();
                }
                break;
            }
            case R.id.id_contacts_detail_btn_chat:{
                Intent chatIntent = new Intent(this,ChatActivity.class);
                chatIntent.putExtra("TargetID",targetID);
                chatIntent.putExtra("TargetType",1);
                chatIntent.putExtra("Title",tv_teachername.getText().toString().trim());
                startActivity(chatIntent);
                // This screen finishes once the chat opens, so returning from the chat skips it
                // and no result code 98 is sent.
                finish();
                break;
            }
        }

    }
}
