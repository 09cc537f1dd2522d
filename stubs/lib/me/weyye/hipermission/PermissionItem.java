package me.weyye.hipermission;

/**
 * Stand-in for the HiPermission library (me.weyye.hipermission): one permission to ask for,
 * with the name and icon shown in the prompt.
 */
public class PermissionItem {

    final String permission;
    final String permissionName;
    final int permissionIconRes;

    public PermissionItem(String permission, String permissionName, int permissionIconRes) {
        this.permission = permission;
        this.permissionName = permissionName;
        this.permissionIconRes = permissionIconRes;
    }
}
