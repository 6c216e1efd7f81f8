package com.teltario.apprecommend.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** Package look-ups: an installed package's info, and whether Google Play services is on the device. */
public class PlayServicesUtil {

    public static boolean isGooglePlayServicesAvailable(Context context) {
        return getPackageInfo(context, "com.google.android.gms") != null;
    }

    /** Returns null when the package is not installed. */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
