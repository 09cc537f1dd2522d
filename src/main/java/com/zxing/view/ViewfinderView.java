/*
 * Draws a passive overlay, recomputed from the view size on each draw. Four rectangles darken
 * everything outside a centred box, a 3-pixel line crosses its middle, and a stroked border
 * outlines it.
 */
package com.zxing.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.branolor.qrcode.R;

/**
 * 取景框：框外半透明遮罩，白色边框，框中间一条红色扫描线。
 */
public final class ViewfinderView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int maskColor;
    private final int frameColor;
    private final int laserColor;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        frameColor = resources.getColor(R.color.viewfinder_frame);
        laserColor = resources.getColor(R.color.viewfinder_laser);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // 条码框：宽为视图的 3/4，高为宽的一半
        int frameWidth = width * 3 / 4;
        // For a 1080 by 1920 px view the box is 810 by 405 px, with left 135 and top 757, the half
        // pixel truncated.
        int frameHeight = frameWidth / 2;
        int left = (width - frameWidth) / 2;
        int top = (height - frameHeight) / 2;
        int right = left + frameWidth;
        int bottom = top + frameHeight;

        // Style is set back to FILL on each draw because the shared paint was left as STROKE by
        // the previous draw's border.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(maskColor);
        // Top strip, left and right of the box, then bottom strip: together these mask everything
        // but the box, without any clipping.
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, width, bottom, paint);
        canvas.drawRect(0, bottom, width, height, paint);

        paint.setColor(laserColor);
        int middle = top + frameHeight / 2;
        // The line runs from middle-1 to middle+2, a fixed 3 px at any density.
        canvas.drawRect(left, middle - 1, right, middle + 2, paint);

        // The border is drawn last so it lies over the mask and the line.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(frameColor);
        canvas.drawRect(left, top, right, bottom, paint);
    }
}
