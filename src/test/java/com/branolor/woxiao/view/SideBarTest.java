/*
 * Drives SideBar with synthetic touch events under Robolectric and checks two things: the listener
 * hears each newly touched letter once, and the attached TextView shows that letter while the
 * finger is down and is hidden on release.
 */
package com.branolor.woxiao.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SideBarTest {

    @Test
    public void reportsTouchedLetterAndShowsItWhileTouched() {
        Context context = RuntimeEnvironment.getApplication();
        SideBar sideBar = new SideBar(context, null);
        sideBar.layout(0, 0, 30, 270); // 27 entries (A-Z, #), 10 px each
        TextView dialog = new TextView(context);
        sideBar.setTextView(dialog);
        final List<String> letters = new ArrayList<>();
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                letters.add(s);
            }
        });

        // With 10 px rows, y=15 lies in row 1, so B is reported.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 15, 15, 0));
        // y=18 is still in row 1, and B appears only once in the expected list, so staying on a
        // letter must not call the listener again.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 15, 18, 0));
        // y=255 lies in row 25, which is Z, and the dialog must now show it.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 15, 255, 0));
        assertEquals(Arrays.asList("B", "Z"), letters);
        assertEquals("Z", dialog.getText().toString());
        assertEquals(View.VISIBLE, dialog.getVisibility());

        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 15, 255, 0));
        assertEquals(View.INVISIBLE, dialog.getVisibility());
    }
}
