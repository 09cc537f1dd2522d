package me.weyye.hipermission;

/**
 * Stand-in for the HiPermission library (me.weyye.hipermission): the outcome of a permission prompt.
 * onClose: some permission was refused or the prompt was closed; onFinish: all are granted;
 * onDeny / onGuarantee: one permission (index in the list) was refused / granted.
 */
public interface PermissionCallback {

    void onClose();

    void onFinish();

    void onDeny(String permisson, int position);

    void onGuarantee(String permisson, int position);
}
