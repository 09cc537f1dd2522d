/*
 * Resets a forgotten password in two steps. First it requests an SMS code for the entered mobile
 * number; the reply carries a hashed code and a KeyID. When six characters are typed, the code is
 * checked on the device against that hash, and a match reveals the password fields. Submit sends
 * the mobile, KeyID, typed code and the MD5 of the new password. On success it reopens the login
 * screen in a new task with the mobile and password. VerifyCodeTask runs a 90-second countdown on
 * the code button. Both requests reply to mHandler, distinguished by the message's what code.
 */
package com.branolor.woxiao.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.branolor.woxiao.BaseActivity;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.entity.VerifyCodeJSONEntity;
import com.branolor.woxiao.module.MyHttpHandler;
import com.branolor.woxiao.util.DialogUitls;
import com.branolor.woxiao.util.MD5Util;

public class Forget_Password extends BaseActivity implements View.OnClickListener {

    private ImageButton btn_back;
    private TextView title;
    private Button btn_submit,btn_vcode;
    private EditText et_mobile,et_vcode,et_pwd1,et_pwd2;
    private LinearLayout layout_pwd;

    MyHttpHandler httpHandler;
    MyApp myApp;
    Gson gson = new Gson();
    /**
     * jsonResp holds the get-code reply; the code check and submit both read it. jsonResp_pwd
     * holds the reset reply.
     */
    private VerifyCodeJSONEntity jsonResp = null,jsonResp_pwd = null;
    /**
     * At most one countdown runs; each new one stops and cancels the previous task first.
     */
    VerifyCodeTask verifyCodeTask = null;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_forget_password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myApp = MyApp.getInstance();
        httpHandler = new MyHttpHandler(myApp.getApplicationContext());

        View topview = findViewById(R.id.id_forgetpwd_include);
        btn_back = (ImageButton) topview.findViewById(R.id.id_action_bar_left_imgbutton);
        btn_back.setOnClickListener(this);
        title    = (TextView) topview.findViewById(R.id.id_action_bar_title);
        title.setText("重设密码");

        btn_submit = (Button)findViewById(R.id.id_forgetpwd_btn_submite);
        btn_submit.setText("确定");
        btn_submit.setOnClickListener(this);
        btn_vcode = (Button)findViewById(R.id.id_forgetpwd_btn_vcode);
        btn_vcode.setOnClickListener(this);

        et_mobile = (EditText) findViewById(R.id.id_forgetpwd_et_mobile);
        et_mobile.setInputType(InputType.TYPE_CLASS_PHONE);
        et_vcode  = (EditText) findViewById(R.id.id_forgetpwd_et_vcode);
        et_vcode.setInputType(InputType.TYPE_CLASS_PHONE);
        //输入满6位时校验验证码
        et_vcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The check runs only when the length is exactly 6, so shorter or longer input is
                // never compared.
                if(charSequence.length()==6)
                {
                    // The typed code is hashed with MD5, cut to its first 6 characters,
                    // lower-cased and compared with the code from the reply. If no code has been
                    // requested yet, jsonResp is null and the error toast is shown.
                    if(jsonResp!=null && jsonResp.getVerifyCode().equals(MD5Util.stringToMD5(et_vcode.getText().toString()).substring(0,6).toLowerCase()))
                    {
                        layout_pwd.setVisibility(View.VISIBLE);
                    }else {
                        DialogUitls.showToast(Forget_Password.this,"输入的验证码错误");
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        et_pwd1 = (EditText) findViewById(R.id.id_forgetpwd_et_pwd1);
        et_pwd2 = (EditText) findViewById(R.id.id_forgetpwd_et_pwd2);
        layout_pwd = (LinearLayout)findViewById(R.id.id_forgetpwd_layout_pwd);

        String mobile = getIntent().getStringExtra("Mobile");
        // A missing extra gives null, which also passes this test; setText(null) then shows empty
        // text.
        if(!"".equals(mobile))
        {
            et_mobile.setText(mobile);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop sets the counter to its limit and resets the button. Because onPostExecute does not
        // run after cancel, the button would otherwise stay disabled. cancel(true) also interrupts
        // the one-second sleep.
        if(verifyCodeTask!=null && verifyCodeTask.getStatus()!= AsyncTask.Status.FINISHED)
        {
            verifyCodeTask.stop();
            verifyCodeTask.cancel(true);
        }
    }

    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String json = msg.getData().getString("JSON");
            // The literal string "null" is treated as no usable reply: the busy toast is shown and
            // the code button is re-enabled so the user can retry.
            if(!"null".equals(json)) {
                switch (msg.what) {
                    case MyHttpHandler.HTTP_GET_VERIFYCODE:
                        jsonResp = gson.fromJson(json, new TypeToken<VerifyCodeJSONEntity>() {
                        }.getType());
                        // States 2 (number not registered) and 1 (sending failed) re-enable the
                        // button for a retry. Any other state means the code was sent, and the
                        // button stays locked by the countdown.
                        if (jsonResp.getStates() == 2) {
                            DialogUitls.showToast(Forget_Password.this, "手机号未注册学优账号");
                            btn_vcode.setEnabled(true);
                        } else if (jsonResp.getStates() == 1) {
                            DialogUitls.showToast(Forget_Password.this, "获取验证码失败，请重试...");
                            btn_vcode.setEnabled(true);
                        } else {
                            DialogUitls.showToast(Forget_Password.this, "验证码已发送到您手机上，请注意查收短信内容...");

                            if (verifyCodeTask != null && verifyCodeTask.getStatus() != AsyncTask.Status.FINISHED) {
                                verifyCodeTask.stop();
                                verifyCodeTask.cancel(true);
                            }
                            verifyCodeTask = new VerifyCodeTask(Forget_Password.this);
                            verifyCodeTask.execute();
                        }
                        break;
                    case MyHttpHandler.HTTP_PUT_VERIFYCODE:
                        jsonResp_pwd = gson.fromJson(json, new TypeToken<VerifyCodeJSONEntity>() {
                        }.getType());
                        // States 1, 2 and 3 are failures, and 2 and 3 also clear the code field;
                        // any other state is success.
                        if (jsonResp_pwd.getStates() == 1) {
                            DialogUitls.showToast(Forget_Password.this, "重设密码失败，请重试...");
                        } else if (jsonResp_pwd.getStates() == 2) {
                            DialogUitls.showToast(Forget_Password.this, "重设密码失败，请重新获取...");
                            et_vcode.setText("");
                        } else if (jsonResp_pwd.getStates() == 3) {
                            DialogUitls.showToast(Forget_Password.this, "验证码已过期，请重新获取...");
                            et_vcode.setText("");
                        } else {
                            DialogUitls.showToast(Forget_Password.this, "已完成重置密码");
                            Intent intent = new Intent(Forget_Password.this, LoginActivity.class);
                            //以新任务启动登录页并清空原有任务栈
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.setAction("FORGETPASSWORD");
                            // The mobile and the typed password are passed in plain form to the
                            // login screen.
                            intent.putExtra("Mobile", et_mobile.getText().toString().trim());
                            intent.putExtra("Password", et_pwd1.getText().toString().trim());
                            startActivity(intent);
                            finish();
                        }
                        break;
                }
            }
            else
            {
                DialogUitls.showToast(Forget_Password.this,"服务器太忙了，请稍后再重试...");
                btn_vcode.setEnabled(true);
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.id_action_bar_left_imgbutton:
                finish();
                break;
            case R.id.id_forgetpwd_btn_vcode: //获取验证码
                if("".equals(et_mobile.getText().toString().trim()))
                {
                    DialogUitls.showToast(Forget_Password.this,"请输入手机号码...");
                    return;
                }
                // Stays disabled until a reply arrives. It is re-enabled by the failure branches
                // or by the countdown ending.
                btn_vcode.setEnabled(false);
                httpHandler.getHttpJson(httpHandler.getVerifyCodeUrl(MyHttpHandler.HTTP_GET_VERIFYCODE, et_mobile.getText().toString().trim()), mHandler, MyHttpHandler.HTTP_GET_VERIFYCODE);
                break;
            case R.id.id_forgetpwd_btn_submite: //重设密码
                //密码不可为空
                if("".equals(et_pwd1.getText().toString().trim()) || "".equals(et_pwd2.getText().toString().trim()))
                {
                    DialogUitls.showToast(Forget_Password.this,"请输入新密码...");
                    return;
                }
                //两次输入必须一致
                if(!et_pwd1.getText().toString().trim().equals(et_pwd2.getText().toString().trim()))
                {
                    DialogUitls.showToast(Forget_Password.this,"两次输入的新密码不一致...");
                    return;
                }
             String url = httpHandler.getVerifyCodeUrl(MyHttpHandler.HTTP_PUT_VERIFYCODE, et_mobile.getText().toString().trim());
                // The URL gets the KeyID from the get-code reply, the code as typed, and the MD5
                // hash of the new password, not the password itself.
                url = url+"&KeyID="+jsonResp.getKeyID()+"&VCode="+et_vcode.getText().toString().trim()+"&PWD="+ MD5Util.stringToMD5(et_pwd1.getText().toString().trim());
                httpHandler.getHttpJson(url, mHandler, MyHttpHandler.HTTP_PUT_VERIFYCODE);
                break;
        }


    }

    /**
     * num counts elapsed seconds from 0 to 90 and drives both the loop and the label.
     */
    class  VerifyCodeTask extends AsyncTask<Void,Integer,Void>
    {
        private Context mContext;
        private int num =0;

        public VerifyCodeTask(Context context)
        {
            mContext = context;
        }
        //停止
        public void stop()
        {
            // Setting num to 90 ends the background loop at its next check.
            num = 90;
            btn_vcode.setBackgroundColor(mContext.getResources().getColor(R.color.main_top_bg));
            btn_vcode.setText("获取验证码");
            btn_vcode.setEnabled(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            btn_vcode.setBackgroundColor(mContext.getResources().getColor(R.color.black_overlay));
            btn_vcode.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Ticks about once a second until 90 or cancellation. Example: after 30 ticks the
            // button reads "重新取得(60)". An interrupted sleep is ignored, and the loop condition
            // then sees the cancel.
            while (num < 90 && !isCancelled()) {
                num++;
                publishProgress(num);
                try {
                    Thread.sleep(1000);// 把当前任务阻塞1秒
                } catch (InterruptedException e) {

                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            btn_vcode.setText("重新取得("+(90 - values[0])+")");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            btn_vcode.setBackgroundColor(mContext.getResources().getColor(R.color.main_top_bg));
            btn_vcode.setText("获取验证码");
            btn_vcode.setEnabled(true);
        }
    }

}
