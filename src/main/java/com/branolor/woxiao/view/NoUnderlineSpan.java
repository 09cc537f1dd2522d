package com.branolor.woxiao.view;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

/**
 * Keeps the span type but turns the underline off, for example for link text.
 */
public class NoUnderlineSpan extends UnderlineSpan {
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }
}
