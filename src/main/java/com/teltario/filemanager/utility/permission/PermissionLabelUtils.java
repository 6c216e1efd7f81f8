package com.teltario.filemanager.utility.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import java.util.ArrayList;

/**
 * The permission label: shown in place of a list's empty view while one of its permissions is
 * missing, and asking for them when touched. Also names a permission's group for the dialogs.
 */
public class PermissionLabelUtils {
    final PermissionHost host;
    final ArrayList<String> permissions;
    /** 1 or 2: asked through the host's permission helper with the mode as request code. */
    final int mode;
    final View emptyView;
    final View labelView;

    public PermissionLabelUtils(PermissionHost host, ArrayList<String> permissions, int mode,
            View emptyView, View labelView) {
        this.host = host;
        this.permissions = permissions;
        this.mode = mode;
        this.emptyView = emptyView;
        this.labelView = labelView;
        labelView.setOnClickListener(new ActionClickListener(this));
        emptyView.getViewTreeObserver().addOnPreDrawListener(new LayoutPreDrawListener(this));
    }

    boolean shouldShowLabel() {
        return !PermissionHelper.allGranted(labelView.getContext(),
                permissions.toArray(new String[permissions.size()]));
    }

    /** The group of a permission, or null where the system knows no such permission. */
    public static String getPermissionGroup(Context context, String permission) {
        try {
            return context.getPackageManager().getPermissionInfo(permission, 0).group;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The label the system shows for a permission group, or the group's name where it has none. */
    public static String getLabel(Context context, String permissionGroup) {
        PackageManager manager = context.getPackageManager();
        try {
            return manager.getPermissionGroupInfo(permissionGroup, 0).loadLabel(manager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return permissionGroup;
        }
    }
}
