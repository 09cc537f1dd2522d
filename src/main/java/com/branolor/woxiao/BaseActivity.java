/*
 * Base for screens that need a logged-in session. Subclasses supply the layout. onStart keeps
 * CoreService running and the socket connected, or sends the user to login when no session key is
 * stored.
 */
package com.branolor.woxiao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.branolor.woxiao.module.MyServerHandler;
import com.branolor.woxiao.ui.LoginActivity;
import com.branolor.woxiao.util.ServiceStatesManager;

import me.naturs.library.statusbar.StatusBarHelper;

public abstract class BaseActivity extends Activity {
	protected StatusBarHelper mStatusBarHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResource());
		onTintStatusBar();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The forgot-password and web-app screens skip the session check so they stay usable while
		// logged out; the layout ID is how they are told apart.
		if(getLayoutResource() != R.layout.activity_forget_password && getLayoutResource() != R.layout.activity_web_app){
			MyApp myApp = MyApp.getInstance();
			// 判断服务状态
			if (!ServiceStatesManager.isServiceRunning(this)) {
				ServiceStatesManager.startService(this, CoreService.class);
			}
			if (!"".equals(myApp.getMySharedPreference().getSessionKey().trim())) {
				if (!MyServerHandler.getInstance(this).socketClient.isOnLine) {
					// Holding MyServerHandler.threadLock serialises this connect with any other
					// code that holds the same lock.
					synchronized (MyServerHandler.threadLock) {
						MyServerHandler.getInstance(this).connectToServer();
					}
				}
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				// 告诉系统该activity重新创建一个任务栈作为栈底(FLAG_ACTIVITY_NEW_TASK)
				// 且原来的任务栈中所有的activity都要被清除 (FLAG_ACTIVITY_CLEAR_TASK)
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void onTintStatusBar() {
		if (mStatusBarHelper == null)
			mStatusBarHelper = new StatusBarHelper(this, 1, 3);
		mStatusBarHelper.setColor(getResources().getColor(R.color.main_top_bg));
	}

	protected abstract int getLayoutResource();
}
