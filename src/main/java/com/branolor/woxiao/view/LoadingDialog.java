/*
 * Static fields pair the one live dialog with its Activity; show sets both together and dismiss
 * clears both together, so a non-null dialog always has an owner.
 */
package com.branolor.woxiao.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

/**
 * 全局唯一的加载对话框：显示新的会先关掉旧的；dismissLoadingDialog 关闭当前的，没有时什么也不做
 */
public class LoadingDialog {

    private static ProgressDialog dialog;
    private static Activity owner;

    public static void showLoadingDialog(Context context) {
        showLoadingDialog(context, "加载中...");
    }

    public static void showLoadingDialog(Context context, String msg) {
        dismissLoadingDialog();
        // 应用 Context 上不能显示对话框，只提示文字
        if (!(context instanceof Activity)) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            return;
        }
        owner = (Activity) context;
        dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        // Touching outside does not close the dialog; its cancelable setting is left at the
        // default.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void dismissLoadingDialog() {
        if (dialog != null) {
            // 界面已关闭时对话框已随窗口移除
            if (!owner.isFinishing()) {
                dialog.dismiss();
            }
            // Cleared even when the owner is finishing, so the static fields never keep a finished
            // Activity past this call.
            dialog = null;
            owner = null;
        }
    }
}
