package com.teltario.filemanager.config;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.teltario.pen.PenLibrary;

/** What this device and its installed apps offer to the file manager. */
public class DeviceFeatures {
    private static final String CLEAN_MASTER_PACKAGE = "com.cleanmaster.mguard";

    /** Hover tooltips need a device with the pen SDK. */
    public static final boolean isHoverSupported =
            PenLibrary.supportPenVersion(PenLibrary.SDK_VERSION_CODES.PEN_SDK_0_1);

    public static boolean cleanMasterDisabled = false;

    public static boolean isCleanMasterAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(CLEAN_MASTER_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The launch intent of the clean master app, or null when it isn't installed. */
    public static Intent getLaunchIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(CLEAN_MASTER_PACKAGE);
    }
}
