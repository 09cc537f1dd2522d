/*
 * Clips the drawn image to a rounded rectangle plus a small triangle, rebuilding the path on every
 * draw from the current size and type; any type other than 0 is drawn as type 1.
 */
package com.branolor.woxiao.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 聊天图片气泡：图片裁成圆角矩形，带一个小尖角；收到的（类型 0）尖角在左，发出的（类型 1）尖角在右
 */
public class ChatImageView extends ImageView {

    /**
     * Defaults to 0, so an image whose type is never set draws with the arrow on the left.
     */
    private int type;
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();

    public ChatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageView_Type(int type) {
        this.type = type;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        // Arrow width and corner radius are both 6 dp; at density 2 the arrow is 12 px wide, with
        // its tip at y 28 px and its base running from y 16 to y 40.
        float arrow = 6 * density;
        float radius = 6 * density;
        float width = getWidth();
        clipPath.reset();
        if (type == 0) {
            rect.set(arrow, 0, width, getHeight());
            clipPath.moveTo(0, 14 * density);
            clipPath.lineTo(arrow, 8 * density);
            clipPath.lineTo(arrow, 20 * density);
        } else {
            rect.set(0, 0, width - arrow, getHeight());
            clipPath.moveTo(width, 14 * density);
            clipPath.lineTo(width - arrow, 8 * density);
            clipPath.lineTo(width - arrow, 20 * density);
        }
        clipPath.close();
        // The triangle and the rounded rectangle are separate closed contours of one path, so the
        // clip keeps their union.
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
