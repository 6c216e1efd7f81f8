/*
 * Exposes a permission manager and a callback for when a permission is denied forever.
 */
package com.teltario.filemanager.utility.permission;

public interface PermissionChecker {
    /**
     * to get the RunTimePermissionManager
     */
    public  PermissionManager getManager();

    public void permissionDeniedForever();
}
