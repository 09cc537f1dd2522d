/*
 * Login screen that checks the entered credentials, connects through MyServerHandler and reacts to
 * results arriving on the UI event bus. login() shows a progress dialog and only requests a
 * connection. A SocketEvent with what 0 then sends the credentials kept in userName and pwd, so
 * those fields must be set before login() runs. A successful SERVER_LOGIN saves the name, binds
 * the push account, sends the push token and opens MainActivity on a cleared task. The screen can
 * also be started with the action FORGETPASSWORD plus Mobile and Password extras to log in
 * automatically.
 */
package com.branolor.woxiao.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.event.MyServerEvent;
import com.branolor.woxiao.event.ServerEvent;
import com.branolor.woxiao.event.SocketEvent;
import com.branolor.woxiao.module.MyServerHandler;
import com.branolor.woxiao.util.DialogUitls;
import com.branolor.woxiao.util.LogUtil;
import com.branolor.woxiao.util.NetworkUtil;
import com.branolor.woxiao.util.ToolUtils;

public class LoginActivity extends Activity implements View.OnClickListener {

    Button btn_Login;
    EditText et_UserName;
    EditText et_Password;
    TextView btn_forgetpwd;

    /**
     * Set before each login() call and read later, when the connection event arrives, to send the
     * credentials.
     */
    private String userName, pwd;

    /**
     * At most one progress dialog exists at a time; it is dismissed on every result path and in
     * onDestroy.
     */
    private Dialog mDialog = null;

    MyApp myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        myApp = MyApp.getInstance();
        myApp.getUiEventBus().register(this);

        btn_Login = (Button) this.findViewById(R.id.btn_login);
        btn_Login.setOnClickListener(this);

        et_UserName = (EditText) findViewById(R.id.et_username);
        et_Password = (EditText) findViewById(R.id.et_password);
        // Prefills the last saved login name, which is stored only after a successful login.
        et_UserName.setText(myApp.getMySharedPreference().getLoginName());

        btn_forgetpwd = (TextView) findViewById(R.id.id_btn_forget_pwd);
        btn_forgetpwd.setOnClickListener(this);

        MyServerHandler.getInstance(this).clearAlarm();

        Intent intent = getIntent();
        // The null check guards the trim; the FORGETPASSWORD path requires both the Mobile and
        // Password extras.
        if (intent.getAction() != null && "FORGETPASSWORD".equals(intent.getAction().trim())) {
            userName = intent.getStringExtra("Mobile").trim();
            pwd = intent.getStringExtra("Password").trim();
            et_UserName.setText(userName);
            try{        Thread.sleep(500);      }catch(InterruptedException e){ e.printStackTrace();   }
            login(userName, pwd);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDialog != null)
            mDialog.dismiss();
        myApp.getUiEventBus().unregister(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // The network check runs only on the button path; the automatic login from the
                // intent does not check.
                if (NetworkUtil.getNetWorkType(getApplicationContext()) == NetworkUtil.NETWORKTYPE_NONE) {
                    DialogUitls.showToast(getApplicationContext(), R.string.nonetwork_tips);
                } else {
                    userName = et_UserName.getText().toString().trim();
                    pwd = et_Password.getText().toString().trim();
                    login(userName, pwd);
                }
                break;
            case R.id.id_btn_forget_pwd:
                Intent intent = new Intent(this, Forget_Password.class);
                // Hands the typed user name to the password recovery screen as the "Mobile" extra.
                intent.putExtra("Mobile", et_UserName.getText().toString().trim());
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void showRequestDialog(){
        // Dismisses any previous dialog first, so repeated logins never stack dialogs.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = ToolUtils.getProgressDialog(this, "正在登录中...");
        mDialog.show();
    }
    private void login(String username, String password) {
        // Callers trim first, so input made only of spaces is rejected as empty as well.
        if ("".equals(username)) {
            DialogUitls.showToast(getApplicationContext(), R.string.login_username_hint);
            return;
        } else if ("".equals(password)) {
            DialogUitls.showToast(getApplicationContext(), R.string.login_password_hint);
            return;
        } else {
            showRequestDialog();
            //连接服务器
            synchronized (MyServerHandler.threadLock) {
                // Only the connection is opened here; the credentials are sent when the connect
                // event arrives.
                MyServerHandler.getInstance(this).connectToServer();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onEventMainThread(MyServerEvent event) {
        if (event instanceof SocketEvent) {
            LogUtil.e("LOGIN_ACTIVITY", "onEventMainThread SocketEvent what is " + event.what);
            SocketEvent e = (SocketEvent) event;
            switch (e.what){
                // Code 0 means the connection is ready, so the stored credentials are sent now.
                case 0:
                    MyServerHandler.getInstance(this).login(userName, pwd);
                    break;
                case 1:
                    if (mDialog != null)
                        mDialog.dismiss();
                    DialogUitls.showToast(this, R.string.sockent_disconnect);
                    break;
                // Code 2 shows the message carried by the event; codes 1 and any other value show
                // a generic disconnect toast.
                case 2:
                    if (mDialog != null)
                        mDialog.dismiss();
                    DialogUitls.showToast(this, e.getMsg());
                    break;
                default:
                    if (mDialog != null)
                        mDialog.dismiss();
                    DialogUitls.showToast(this, R.string.sockent_disconnect);
                    break;
            }
        } else if (event instanceof ServerEvent) {
            LogUtil.e("LOGIN_ACTIVITY", "onEventMainThread ServerEvent what is " + event.what);
            ServerEvent e = (ServerEvent) event;
            switch (e.what){
                case ServerEvent.SERVER_LOGIN:
                    if (mDialog != null)
                        mDialog.dismiss();

                    // The status comes from the string form of the event object; for example "0"
                    // means success, and any other number shows the failure toast.
                    int status = Integer.valueOf(e.getObj().toString());
                    if (status == 0) {
                        MyServerHandler.getInstance(this).onUse = true;
                        myApp.getMySharedPreference().setLoginName(userName);
                        myApp.bindAliyunPushAccount(userName);
                        MyServerHandler.getInstance(this).send_Push_Token(userName);

                        Intent intent = new Intent(this, MainActivity.class);
                        intent.setAction("LOGIN_ACTIVITY");
                        // Clears the task so the login screen does not stay behind MainActivity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        // finishAffinity exists only from API 16; older versions finish just this
                        // activity.
                        if (Build.VERSION.SDK_INT < 16) {
                            finish();
                        } else {
                            finishAffinity();
                        }
                    } else {
                        DialogUitls.showToast(this, "登入失败，手机或密码有错!");
                    }
                    break;
                // Any other ServerEvent only closes the progress dialog.
                default:
                    if (mDialog != null)
                        mDialog.dismiss();
                    break;
            }
        }
    }


}
