package com.teltario.filemanager.utility.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Map;

/**
 * Checks and requests runtime permissions for one activity, which is required and fixed at
 * construction.
 */
public class PermissionHelper {
    private Activity activity;

    /**
     * Create permission helper within provided activity
     * @param activity Activity used to check and request permissions.
     */
    public PermissionHelper(Activity activity) {
        // Rejecting null here lets every later method use the activity without checking it.
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be null");
        }
        this.activity = activity;
    }

    /**
     * Check if all permissions are granted.
     *
     * @param context Instance of context to check permission.
     * @param permissions A one-dimensional array of permission names.
     * @return True if all permissions are granted, otherwise false.
     */
    public static boolean allGranted(Context context, String[] permissions) {
        boolean result = true;
        // Below API 23 permissions are granted at install, so the loop is skipped and the result
        // stays true; an empty array also gives true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                // Scanning goes on after a denial; one missing permission is enough to make the
                // result false.
                if (context.checkSelfPermission(permission) !=
                        PackageManager.PERMISSION_GRANTED) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Finishes the activity unless the mode is 2.
     *
     * @param mode The mode used to handle permission callback.
     */
    void finishIfDenied(int mode) {
        // Mode 1 and every mode other than 2 finish the activity; only mode 2 leaves it open.
        if (mode == 1) {
            activity.finish();
        } else if (mode != 2) {
            activity.finish();
        }
    }

    /**
     * Request permissions.
     * @param permissions Permission names.
     * @param requestCode Request code.
     */
    @TargetApi(Build.VERSION_CODES.M)
    void requestPermissions(ArrayList<String> permissions, int requestCode) {
        // The array is sized to the list, so toArray fills it in place.
        // Activity.requestPermissions exists only from API 23.
        activity.requestPermissions(permissions.toArray(
                new String[permissions.size()]), requestCode);
    }

    /**
     * Request permissions when permissions still not granted.
     *
     * @param permissions A set of permission name and title id.
     * @param requestCode Request code.
     * @return True if all permissions are granted, otherwise false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean requestIfNeeded(Map<String, Integer> permissions, int requestCode) {
        // Old platforms, a null map and an empty map all count as fully granted, so nothing is
        // requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissions == null ||
                permissions.size() == 0) {
            return true;
        }

        ArrayList<String> needRequest = new ArrayList<>();
        ArrayList<Integer> titleRes = new ArrayList<>();
        boolean isGranted = true;

        // Keys are permission names; values are string resource ids for rationale titles, where 0
        // means no title.
        for (String permission : permissions.keySet()) {
            if (activity.checkSelfPermission(permission) !=
                    PackageManager.PERMISSION_GRANTED) {

                // If permission not granted, check if need to show rationale.
                needRequest.add(permission);
                if (activity.shouldShowRequestPermissionRationale(permission)) {
                    // Each value must be non-null, because comparing it with 0 unboxes it.
                    if (permissions.get(permission) != 0) {
                        titleRes.add(permissions.get(permission));
                    }
                }

                if (isGranted) {
                    isGranted = false;
                }
            }
        }

        // All denied permissions go out in a single request with the given code, and false is
        // returned so the caller waits for the permission result.
        if (!isGranted) {
            if (titleRes.size() > 0) {
                requestPermissions(needRequest, requestCode);
            } else {
                requestPermissions(needRequest, requestCode);
            }
        }
        return isGranted;
    }

    /**
     * Check if using app has permission.
     *
     * @param permissions The permission set.
     * @return True if all permission has been granted, otherwise false.
     */
    public boolean hasAll(String[] permissions) {
        // Same check as allGranted, but made against the held activity.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) !=
                        PackageManager.PERMISSION_GRANTED) {
                    result = false;
                }
            }
        }
        return result;
    }
}
