/*
 * Edits one text field of a child, selected by the VTYPE extra, and posts the trimmed value to the
 * update endpoint. When the reply is "0" it also writes name or appellation to the local database,
 * then returns vType and value to the caller with RESULT_OK and closes. On a failed reply it stays
 * open so the user can try again.
 */
package com.branolor.woxiao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.branolor.woxiao.BaseActivity;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.module.MyHttpHandler;
import com.branolor.woxiao.util.DialogUitls;
import com.branolor.woxiao.util.ToolUtils;
import com.branolor.woxiao.util.okhttp.OkHttpClientManager;
import com.branolor.woxiao.view.LoadingDialog;

/**
 * 我的孩子信息编辑界面
 */
public class MyChildsInfoEditor extends BaseActivity implements View.OnClickListener {

    /**
     * These codes are sent as VType to the update endpoint. MyChildsInfo uses VTYPE_SEX and
     * VTYPE_BIRTHDAY itself and never opens this screen with them.
     */
    public final static int VTYPE_STUDNAME = 1;
    public final static int VTYPE_APPELATION = 5;
    public final static int VTYPE_ADDRESS = 4;
    public final static int VTYPE_SEX = 2;
    public final static int VTYPE_BIRTHDAY = 3;

    private ImageButton btn_back;
    private Button btn_submit;
    private TextView title, tv_Remark;
    private EditText editText;

    private MyApp myApp;

    /**
     * Falls back to 0 when the STUDID extra is missing.
     */
    private int studID;
    private int vType = 0;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_mychildsinfo_editor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myApp = MyApp.getInstance();
        // initView must run first, because initData sets up the views it binds.
        initView();
        initData();

    }

    private void initView() {
        btn_back = findViewById(R.id.id_action_bar_left_imgbutton);
        btn_back.setOnClickListener(this);
        btn_submit = findViewById(R.id.id_action_bar_btn_right);
        btn_submit.setOnClickListener(this);

        title = (TextView) findViewById(R.id.id_action_bar_title);
        tv_Remark = (TextView) findViewById(R.id.id_mychildsinfos_editor_tv_txtremark);
        editText = (EditText) findViewById(R.id.id_mychildsinfos_editor_et_value);
    }

    private void initData() {
        Intent intent = getIntent();
        vType = intent.getIntExtra("VTYPE", 0);

        // The address gets a three-line, top-aligned box; every other type gets one box 48dp high,
        // converted to pixels by dip2px.
        if (vType == VTYPE_ADDRESS) {
            editText.setMaxLines(3);
            editText.setMinLines(3);
            editText.setGravity(Gravity.TOP);
            editText.setHint("省份、地市、县区、街道");

        }else{
            editText.setHeight(ToolUtils.dip2px(this,48));
            if (vType == VTYPE_APPELATION) {
                editText.setHint("例如：爸爸、妈妈");
            }else{
                editText.setHint("");
            }
        }
        title.setText(intent.getStringExtra("Title"));
        tv_Remark.setText(intent.getStringExtra("Remark"));
        editText.setText(intent.getStringExtra("EditContent"));
        // Puts the cursor after the existing text so the user can append to it.
        editText.setSelection(editText.getText().length());

        studID = intent.getIntExtra("STUDID", 0);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_action_bar_left_imgbutton:
                finish();
                break;
            case R.id.id_action_bar_btn_right: {
                // Only name and appellation are checked for blank input; an address can be saved
                // empty.
                if (vType == VTYPE_STUDNAME && "".equals(editText.getText().toString().trim())) {
                    DialogUitls.showToast(this, "名字不能为空");
                } else if (vType == VTYPE_APPELATION && "".equals(editText.getText().toString().trim())) {
                    DialogUitls.showToast(this, "不能为空，例如：爸爸，妈妈");
                } else {
                    LoadingDialog.showLoadingDialog(MyChildsInfoEditor.this, "保存数据中...");

                    // A new handler is built for each submit on the application context, while the
                    // URL comes from the static getJSONUrl.
                    MyHttpHandler httpHandler = new MyHttpHandler(myApp);
                    String httpUrl = MyHttpHandler.getJSONUrl(MyHttpHandler.HTTP_UPDATEMYCHILDSINFO, myApp.getMySharedPreference().getSessionKey());
                    OkHttpClientManager.Param[] params = new OkHttpClientManager.Param[]{
                            new OkHttpClientManager.Param("StudID", String.valueOf(studID)),
                            new OkHttpClientManager.Param("VType", String.valueOf(vType)),
                            new OkHttpClientManager.Param("DValue", editText.getText().toString().trim())
                    };
                    httpHandler.postHttp(httpUrl, params, mHandler, MyHttpHandler.HTTP_UPDATEMYCHILDSINFO);
                }
                break;
            }
            default:
                break;
        }
    }

    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoadingDialog.dismissLoadingDialog();

            if (msg.what == MyHttpHandler.HTTP_UPDATEMYCHILDSINFO) {
                if ("0".equals(msg.getData().getString("Result").trim())) {
                    DialogUitls.showToast(MyChildsInfoEditor.this, "保存成功");

                    // Only name and appellation are written to the local database, under the
                    // column names given here; an address change is stored only on the server and
                    // in the caller's model.
                    WoXiaoDbHelper db = WoXiaoDbHelper.getInstance(myApp.getApplicationContext());
                    if (vType == VTYPE_STUDNAME) {
                        db.setMyChilds(myApp.getMySharedPreference().getUserID(), studID, "Name", editText.getText().toString().trim());
                    }else if (vType == VTYPE_APPELATION){
                        db.setMyChilds(myApp.getMySharedPreference().getUserID(), studID, "Appellation", editText.getText().toString().trim());
                    }

                    Intent intent = new Intent();
                    intent.putExtra("vType", vType);
                    // The value is read from the field again and trimmed when the reply arrives,
                    // which matches what was sent while the text is unchanged.
                    intent.putExtra("value", editText.getText().toString().trim());
                    setResult(RESULT_OK, intent);

                    // The screen finishes only on success, so after a failure the text stays in
                    // place for a retry.
                    finish();
                } else {
                    DialogUitls.showToast(MyChildsInfoEditor.this, "保存失败");
                }

            }
        }

        ;
    };

}
