package com.branolor.woxiao;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import me.naturs.library.statusbar.StatusBarHelper;

/**
 * Base activity for screens with fragments: it sets the layout and colors the status bar as
 * BaseActivity does.
 */
public abstract class BaseActionBarActivity extends FragmentActivity {
	/**
	 * Created on the first call and reused, so onTintStatusBar can run again (an override calling
	 * super) without a second helper.
	 */
	protected StatusBarHelper mStatusBarHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before the status bar is tinted.
		setContentView(getLayoutResource());
		onTintStatusBar();
	}

	protected void onTintStatusBar() {
		if (mStatusBarHelper == null)
			mStatusBarHelper = new StatusBarHelper(this, 1, 3);
		mStatusBarHelper.setColor(getResources().getColor(R.color.main_top_bg));
	}

	protected abstract int getLayoutResource();
}
