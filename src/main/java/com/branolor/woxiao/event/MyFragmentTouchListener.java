package com.branolor.woxiao.event;

import android.view.MotionEvent;

/**
 * Fragment 把触摸事件交给宿主 Activity 处理（如隐藏键盘）
 */
public interface MyFragmentTouchListener {
    /**
     * Gets the fragment's event as it is.
     */
    boolean onFragmentTouchEvent(MotionEvent event);
}
