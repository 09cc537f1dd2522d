/*
 * Links are found once per setText and stored as URLSpans in the text. Both touch paths (the
 * view's own down filter and the nested movement method's up handling) use the shared linkAt
 * helper, so they agree on what counts as a hit. The movement method reads the listener straight
 * from the view's field.
 */
package com.branolor.woxiao.view;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 自动识别链接的 TextView：setText 时把网址、邮箱、电话号码标成链接（表情等已有 span 保留）。
 * 设置 LinkTextViewMovementMethod 后，点中链接回调 OnLinkClickListener.onClick(类型, 链接)，
 * 类型 0 网址，1 邮箱，2 电话；没点中链接的触摸交给父视图（列表项的点击）。
 */
public class LinkTextView extends TextView {

    public interface OnLinkClickListener {
        void onClick(int linktype, String url);
    }

    private OnLinkClickListener linkClickListener;

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLinkClickListener(OnLinkClickListener linkClickListener) {
        this.linkClickListener = linkClickListener;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null or empty text skips Linkify and keeps the caller's buffer type.
        if (text == null || text.length() == 0) {
            super.setText(text, type);
            return;
        }
        SpannableString s = new SpannableString(text);
        Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        // The buffer type is forced to SPANNABLE whatever the caller asked, because linkAt finds
        // links only when getText() is a Spannable.
        super.setText(s, BufferType.SPANNABLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Declining ACTION_DOWN gives up the whole gesture, so this view receives neither the
        // matching move nor up events, and no link handling follows.
        if (event.getAction() == MotionEvent.ACTION_DOWN && linkAt(this, event) == null) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    private static URLSpan linkAt(TextView widget, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (layout == null || !(widget.getText() instanceof Spannable)) {
            return null;
        }
        // Touch coordinates are made relative to the text layout by removing total padding and
        // adding scroll; e.g. a tap at x 40 with 16 px of left padding and no scroll becomes
        // layout x 24.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        // The span query has zero width, so a link that starts or ends exactly at the offset also
        // counts as hit.
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        URLSpan[] links = ((Spannable) widget.getText()).getSpans(offset, offset, URLSpan.class);
        // When links overlap, only the first span returned is used.
        return links.length > 0 ? links[0] : null;
    }

    public static class LinkTextViewMovementMethod extends LinkMovementMethod {

        /**
         * Created on the first getInstance call, then shared by every view that uses it.
         */
        private static LinkTextViewMovementMethod sInstance;

        public static MovementMethod getInstance() {
            if (sInstance == null) {
                sInstance = new LinkTextViewMovementMethod();
            }
            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // Only the up event is handled here; down and move go to LinkMovementMethod, and with
            // no listener or no link hit the default handling, which opens the link, applies.
            if (event.getAction() == MotionEvent.ACTION_UP && widget instanceof LinkTextView) {
                OnLinkClickListener listener = ((LinkTextView) widget).linkClickListener;
                URLSpan link = linkAt(widget, event);
                if (link != null && listener != null) {
                    String url = link.getURL();
                    int linktype = url.startsWith("mailto:") ? 1 : url.startsWith("tel:") ? 2 : 0;
                    listener.onClick(linktype, url);
                    return true;
                }
            }
            return super.onTouchEvent(widget, buffer, event);
        }
    }
}
