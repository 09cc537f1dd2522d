package me.weyye.hipermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Stand-in for the HiPermission library (me.weyye.hipermission): the prompt started by
 * {@link HiPermission#checkMutiPermission}. Shows the title, message and the names of the missing
 * permissions, then asks the system for them and reports to the callback.
 */
public class PermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder names = new StringBuilder(HiPermission.sMsg == null ? "" : HiPermission.sMsg);
        for (PermissionItem item : HiPermission.sItems) {
            names.append("\n· ").append(item.permissionName);
        }
        new AlertDialog.Builder(this)
                .setTitle(HiPermission.sTitle)
                .setMessage(names)
                .setPositiveButton("下一步", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] permissions = new String[HiPermission.sItems.size()];
                        for (int i = 0; i < permissions.length; i++) {
                            permissions[i] = HiPermission.sItems.get(i).permission;
                        }
                        requestPermissions(permissions, 1);
                    }
                })
                .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HiPermission.sCallback.onClose();
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allGranted = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                HiPermission.sCallback.onGuarantee(permissions[i], i);
            } else {
                allGranted = false;
                HiPermission.sCallback.onDeny(permissions[i], i);
            }
        }
        if (allGranted && grantResults.length > 0) {
            HiPermission.sCallback.onFinish();
        } else {
            HiPermission.sCallback.onClose();
        }
        finish();
    }
}
