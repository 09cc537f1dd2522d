/*
 * Lets the user change their password. The submit button checks three fields in order, then posts
 * the old and new passwords, each trimmed and passed through MD5Util.stringToMD5, as OPWD and
 * NPWD. They go to the change-password URL built from the session key. A loading dialog covers the
 * wait. When the reply arrives, mHandler dismisses it, clears all three fields, and closes the
 * screen only if the result is "0".
 */
package com.branolor.woxiao.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.module.MyHttpHandler;
import com.branolor.woxiao.util.DialogUitls;
import com.branolor.woxiao.util.LogUtil;
import com.branolor.woxiao.util.MD5Util;
import com.branolor.woxiao.util.okhttp.OkHttpClientManager;
import com.branolor.woxiao.view.LoadingDialog;

/**
 * Extends Activity directly, so it sets its own layout and looks up the action bar views in the
 * whole layout.
 */
public class ChangePasswordActivity extends Activity {

	private EditText et_oldpwd;
	private EditText et_newpwd;
	private EditText et_newpwd2;
	private ImageButton btn_back;
	private Button btn_submit;
	private TextView title;
    private MyApp myApp;

    /**
     * Handles the server reply, reading the body from the message data under the "Result" key.
     */
    Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Dismissed before msg.what is checked, so any message closes the loading dialog.
            LoadingDialog.dismissLoadingDialog();
            if(msg.what== MyHttpHandler.HTTP_CHANGEPASSWORD){
                String json=msg.getData().getString("Result");
                // Fields are cleared on success and on failure alike, so after a failed attempt
                // all three must be entered again.
                et_oldpwd.setText("");
                et_newpwd.setText("");
                et_newpwd2.setText("");
                LogUtil.e("Changepassword",json);
                // Only the trimmed text "0" counts as success; anything else shows a failure toast
                // and keeps the screen open.
                if("0".equals(json.trim())){
                    DialogUitls.showToast(ChangePasswordActivity.this,"修改成功");
                    finish();
                }else{
                    DialogUitls.showToast(ChangePasswordActivity.this,"修改密码失败");
                }
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changepassword);

        myApp=MyApp.getInstance();

        btn_back = (ImageButton) findViewById(R.id.id_action_bar_left_imgbutton);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title=(TextView) findViewById(R.id.id_action_bar_title);
		title.setText("修改密码");
		
		et_oldpwd=(EditText) findViewById(R.id.id_changepassword_et_old);
		et_newpwd=(EditText) findViewById(R.id.id_changepassword_et_new);
		et_newpwd2=(EditText) findViewById(R.id.id_changepassword_et_new2);
		btn_submit=(Button) findViewById(R.id.id_action_bar_btn_right);
		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order and stop at the first problem: empty old password, empty new
				// password, empty confirmation, then a mismatch after trimming, which clears both
				// new fields.
				if (TextUtils.isEmpty(et_oldpwd.getText())) {
                    DialogUitls.showToast(ChangePasswordActivity.this,"请输入旧密码");
				}else if(TextUtils.isEmpty(et_newpwd.getText())){
                    DialogUitls.showToast(ChangePasswordActivity.this, "请输入新密码");
				}else if(TextUtils.isEmpty(et_newpwd2.getText())){
                    DialogUitls.showToast(ChangePasswordActivity.this,"请再输入一次新密码");
				}else if(!et_newpwd.getText().toString().trim().equals(et_newpwd2.getText().toString().trim())){
                    DialogUitls.showToast(ChangePasswordActivity.this,"两次输入的新密码不一致");
					et_newpwd.setText("");
					et_newpwd2.setText("");
				}else{
                    MyHttpHandler myHttpHandler=new MyHttpHandler(myApp.getApplicationContext());
                    String url=MyHttpHandler.getJSONUrl(MyHttpHandler.HTTP_CHANGEPASSWORD,myApp.getMySharedPreference().getSessionKey());
                    // Only the old and new passwords are sent; the confirmation is used only for
                    // the local equality check.
                    OkHttpClientManager.Param[] params={
                            new OkHttpClientManager.Param("OPWD",MD5Util.stringToMD5(et_oldpwd.getText().toString().trim())),
                            new OkHttpClientManager.Param("NPWD",MD5Util.stringToMD5(et_newpwd.getText().toString().trim()))
                    };
                    myHttpHandler.postHttp(url,params,mHandler,MyHttpHandler.HTTP_CHANGEPASSWORD);
                    // Shown after the request has been handed to myHttpHandler; mHandler dismisses
                    // it when the reply arrives.
                    LoadingDialog.showLoadingDialog(ChangePasswordActivity.this);
                }
			}
		});
		
	}
}
