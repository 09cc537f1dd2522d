/*
 * Draws 27 index labels in equal-height rows and maps each touch's y position to a row, firing the
 * listener and updating the optional popup only when the row changes. The highlighted row index is
 * the state shared between touch handling and drawing.
 */
package com.branolor.woxiao.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 通讯录右侧的 A-Z 快速导航栏：手指按到或滑到一个字母时回调该字母（大写），
 * 并在 setTextView 给的 TextView 中显示它，抬起手指时隐藏
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener listener;
    private TextView mTextDialog;
    /**
     * Index of the highlighted label, -1 when no finger is down; resetting it on up or cancel lets
     * the next press fire again, even on the same letter.
     */
    private int choose = -1;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setTextView(TextView mTextDialog) {
        this.mTextDialog = mTextDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each label's baseline is its row's bottom minus the descent, so descenders stay inside
        // the row; e.g. a 540 px tall view gives 20 px rows, and A's baseline is at 20 minus the
        // descent.
        float singleHeight = (float) getHeight() / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.rgb(0x33, 0x99, 0xff) : Color.rgb(0x66, 0x66, 0x66));
            float x = (getWidth() - paint.measureText(LETTERS[i])) / 2;
            canvas.drawText(LETTERS[i], x, singleHeight * (i + 1) - paint.descent(), paint);
        }
    }

    /**
     * Overriding dispatch and always returning true consumes every gesture that starts here, so
     * move events keep arriving while the finger slides.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            if (mTextDialog != null) {
                mTextDialog.setVisibility(View.INVISIBLE);
            }
        } else {
            // y is scaled to a row, e.g. y 250 in a 540 px view gives 12.5, truncated to 12, "M";
            // indexes outside 0 to 26 are ignored, so dragging below the view keeps the last
            // letter.
            int c = (int) (event.getY() / getHeight() * LETTERS.length);
            if (c != choose && c >= 0 && c < LETTERS.length) {
                choose = c;
                if (listener != null) {
                    listener.onTouchingLetterChanged(LETTERS[c]);
                }
                if (mTextDialog != null) {
                    mTextDialog.setText(LETTERS[c]);
                    mTextDialog.setVisibility(View.VISIBLE);
                }
            }
        }
        // Redraws on every event, even when the row did not change.
        invalidate();
        return true;
    }
}
