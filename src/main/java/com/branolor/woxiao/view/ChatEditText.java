/*
 * A plain EditText subclass with only the layout-inflation constructor, so it can be declared in
 * XML.
 */
package com.branolor.woxiao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 聊天输入框：表情以图片 span 显示，文本里仍是 [表情名] 文字
 */
public class ChatEditText extends EditText {

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
