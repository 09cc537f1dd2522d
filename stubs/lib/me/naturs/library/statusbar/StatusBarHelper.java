package me.naturs.library.statusbar;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * Stand-in for the StatusBarHelper library (me.naturs.library.statusbar): colours the activity's
 * status bar. The two int arguments of the constructor are kept but not needed by this version.
 * Before Android 5.0 the bar keeps its system colour.
 */
public class StatusBarHelper {

    private final Activity activity;

    public StatusBarHelper(Activity activity, int lollipopMode, int kitkatMode) {
        this.activity = activity;
    }

    public void setColor(int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
