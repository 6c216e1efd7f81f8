package com.teltario.filemanager.utility.permission;

import java.util.ArrayList;

/**
 * Interface to bridge between PermissionLabelUtils and Activities / Fragments which
 * want to utilize PermissionLabelUtils.
 */

public interface PermissionHost {

    /**
     * Request permissions. Called by the permission label when its mode is neither 1 nor 2.
     * @see com.teltario.filemanager.utility.permission.PermissionHost#getPermissionHelper()
     *
     * @param permissions A list of permission names.
     */
    void requestPermissions(ArrayList<String> permissions);

    /**
     * Get permission helper.
     *
     * @return The permission helper, or null if there is none.
     */
    PermissionHelper getPermissionHelper();
}
