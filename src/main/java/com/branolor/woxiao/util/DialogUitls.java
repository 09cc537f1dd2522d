/*
 * Small helpers that show short toasts and alert dialogs with one button; each one shows at once
 * on the given context.
 */
package com.branolor.woxiao.util;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

/**
 * 提示和对话框工具类
 */
public class DialogUitls {

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * 弹出全文
     */
    public static void popDialog(Context context, String content) {
        // The close button has a null listener, so tapping it just dismisses the dialog.
        new AlertDialog.Builder(context).setMessage(content).setPositiveButton("关闭", null).show();
    }

    /**
     * 弹出全文（双击消息时）
     */
    public static void popDialog2(Context context, String content) {
        // Shows exactly the same dialog as popDialog.
        popDialog(context, content);
    }

    /**
     * 提示框，title 可以为 null
     */
    public static void alertDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("确定", null).show();
    }
}
