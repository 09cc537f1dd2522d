/*
 * Runs the same session and service checks as BaseActivity, but on every screen without
 * exceptions, and pairs them with a light status bar. On API 23 and later the bar is painted
 * directly and given dark icons. Older versions fall back to StatusBarHelper with a darker color,
 * because the light-status-bar flag only exists from API 23.
 */
package com.branolor.woxiao;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.branolor.woxiao.module.MyServerHandler;
import com.branolor.woxiao.ui.LoginActivity;
import com.branolor.woxiao.util.ServiceStatesManager;

import me.naturs.library.statusbar.StatusBarHelper;

public abstract class BaseWhiteBarActivity extends Activity {
	protected StatusBarHelper mStatusBarHelper;
	// 6.0添加白色状态栏配置参数
	private static final int SYSTEM_UI_FLAG_LIGHT_STATUS_BAR = 0x00002000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResource());
		onTintStatusBar();

	}

	@Override
	protected void onStart() {
		super.onStart();
		MyApp myApp = MyApp.getInstance();
		// 判断服务状态
		if (!ServiceStatesManager.isServiceRunning(this)) {
			ServiceStatesManager.startService(this, CoreService.class);
		}
		// Because of trim, a session key made only of spaces counts as logged out.
		if (!"".equals(myApp.getMySharedPreference().getSessionKey().trim())) {
			if (!MyServerHandler.getInstance(this).socketClient.isOnLine) {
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

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected void onTintStatusBar() {
		if (Build.VERSION.SDK_INT >= 23) {//Build.VERSION_CODES.M
			// 关键就是要加入SYSTEM_UI_FLAG_LIGHT_STATUS_BAR这个flag
			getWindow().setStatusBarColor(getResources().getColor(R.color.base_actionbar_bg));
			// Passing only this flag replaces any other system UI visibility flags on the decor
			// view; the value matches the platform's light-status-bar flag, which asks for dark
			// status icons.
			getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		} else {
			if (mStatusBarHelper == null)
				mStatusBarHelper = new StatusBarHelper(this, 1, 3);
			mStatusBarHelper.setColor(getResources().getColor(R.color.base_actionbar_bg_dark));
		}
	}

	protected abstract int getLayoutResource();
}
