package me.weyye.hipermission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the HiPermission library (me.weyye.hipermission): asks for the runtime permissions
 * of the list that are not granted yet. Works from any Context (also the Application): the prompt
 * runs in {@link PermissionActivity}. The callback hears onFinish when all are granted, onClose
 * when any is refused.
 */
public class HiPermission {

    static String sTitle;
    static String sMsg;
    static List<PermissionItem> sItems;
    static PermissionCallback sCallback;

    private final Context context;
    private String title;
    private String msg;
    private List<PermissionItem> permissions = new ArrayList<PermissionItem>();

    private HiPermission(Context context) {
        this.context = context;
    }

    public static HiPermission create(Context context) {
        return new HiPermission(context);
    }

    public HiPermission title(String title) {
        this.title = title;
        return this;
    }

    public HiPermission msg(String msg) {
        this.msg = msg;
        return this;
    }

    public HiPermission permissions(List<PermissionItem> permissions) {
        this.permissions = permissions;
        return this;
    }

    public void checkMutiPermission(PermissionCallback callback) {
        List<PermissionItem> missing = new ArrayList<PermissionItem>();
        if (Build.VERSION.SDK_INT >= 23) {
            for (PermissionItem item : permissions) {
                if (context.checkSelfPermission(item.permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(item);
                }
            }
        }
        if (missing.isEmpty()) {
            callback.onFinish();
            return;
        }
        sTitle = title;
        sMsg = msg;
        sItems = missing;
        sCallback = callback;
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
